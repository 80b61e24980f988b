/*
 * Shows the hand-off details for the current route destination and sends either a laboratory
 * pickup or a laboratory delivery for it. onViewCreated reads the shared RouteFragment.destination
 * and uses its first order's status to pick the mode. It then fills containers and builds the item
 * and bag summary list through setupList and fillData. Pickups go from the add-to-route button to
 * container and pickup requests; deliveries go from the next button through verify, a confirmation
 * dialog and createLaboratoryDelivery. Both flows send the containers field, which the bags dialog
 * edits.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.laboratory.CreateLaboratoryDelivery
import com.lantetor.sprinthub.driverapp.models.api.endpoints.laboratory.CreateLaboratoryPickup
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.SetContainersForDestination
import com.lantetor.sprinthub.driverapp.models.enum_.Extras
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryDeliveryExtra
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryDeliveryItem
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryDeliveryReq
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryPickupReq
import com.lantetor.sprinthub.driverapp.models.request.PickupExtra
import com.lantetor.sprinthub.driverapp.models.request.PickupItem
import com.lantetor.sprinthub.driverapp.models.request.SetContainersForDestinationReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.Containers
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.models.shared.GroupTitleWithAction
import com.lantetor.sprinthub.driverapp.models.shared.ItemDetailsTotal
import com.lantetor.sprinthub.driverapp.models.shared.ItemNameWithValue
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.AdapterUtils
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableListAnyAdapter

/**
 * Every action works on RouteFragment.destination rather than on a destination passed in the
 * navigation arguments, which are read here only for fromScan.
 */
class LpHandOffDetailsFragment : BaseFragment() {

    /**
     * Route loaded by GetStops.local in setupList; only its routeTemplateName is read, to fill one
     * end of the from/to route pair.
     */
    private var stops: RouteEnt? = null
    private val args: LpHandOffDetailsFragmentArgs by navArgs()
    /**
     * Adapter replaced on every fillData call; it is only read after fillData has assigned it.
     */
    private lateinit var list: ExpandableListAnyAdapter
    private var totalPackages = arrayListOf<ItemDetailsTotal>()
    /**
     * Bag counts shown in the BAGS group and sent by every SetContainersForDestination request;
     * the bags dialog changes the first entry's quantity in place.
     */
    private var containers = arrayListOf<Containers>()
    /**
     * Receives a copy of the transaction extras in createLaboratoryDelivery when those extras are
     * set.
     */
    private var details = arrayListOf<PickupExtra>()
    private var profile: ProfileEnt? = null
    /**
     * Used in fillData as the line-haul end of the from/to route pair: the from side for a pickup,
     * the to side otherwise.
     */
    private var lineHaulRouteName = ""
    /**
     * Set once in onViewCreated; it chooses which buttons show, whether bags are editable and how
     * the from/to routes are ordered.
     */
    private var isPickup: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lp_hand_off_details, container, false)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val destination = RouteFragment.destination
        // Pickup mode depends only on the first order's status code being in forPickup; a
        // destination with no orders gives a null code here.
        isPickup = forPickup.contains(destination?.orders?.firstOrNull()?.status?.code)
        if (isPickup) {
            requireView().findViewById<Button>(R.id.lpHandOffAddToRouteBtn)
                .apply {
                    visibility = View.VISIBLE
                }
            requireView().findViewById<LinearLayout>(R.id.lpHandOffFixBotView)
                .apply {
                    visibility = View.INVISIBLE
                }
            //addres container
            requireView().findViewById<LinearLayout>(R.id.ldHandOffDetailsAdressContainer)
                .apply {
                    visibility = View.VISIBLE
                }
            // After a scan, bag counts come from the destination itself: entries without a
            // containerId are dropped and a missing quantity becomes 0. Otherwise every profile
            // container type is listed with quantity 0.
            if (args.fromScan) {
                destination?.containers?.forEach {
                    if (it.containerId != null) {
                        containers.add(
                            Containers(
                                containerId = it.containerId!!,
                                quantity = it.quantity ?: 0,
                                name = it.container?.name
                            )
                        )
                    }
                }
            } else {
                context?.let {
                    initializeContainersFromProfile(it)
                }
            }
            // setupList reads containers only when its profile and stops callbacks finish, so the
            // BAGS group shows whatever containers holds at that moment.
            context?.let { setupList(it) }
        } else {
            //hide add to route
            requireView().findViewById<Button>(R.id.lpHandOffAddToRouteBtn)
                .apply {
                    visibility = View.INVISIBLE
                }
            requireView().findViewById<LinearLayout>(R.id.lpHandOffFixBotView)
                .apply {
                    visibility = View.VISIBLE
                }
            requireView().findViewById<LinearLayout>(R.id.ldHandOffDetailsAdressContainer)
                .apply {
                    visibility = View.GONE
                }
            // A delivery always starts from the profile's container types at quantity 0, whatever
            // fromScan says.
            context?.let {
                initializeContainersFromProfile(it)
            }
            context?.let { setupList(it) }
        }
        requireView().findViewById<Button>(R.id.ldHandOffDetailsBackBtn).setOnClickListener {
            findNavController().popBackStack()
        }
        // The company primary colour string is parsed with Color.parseColor and applied as a
        // SRC_ATOP filter to the backgrounds of both action buttons.
        val color = CompanyPreferences.getInstance(view.context).primary
        val colorFilter = PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<Button>(R.id.lpHandOffAddToRouteBtn)
            .apply {
                background.colorFilter = colorFilter
                setOnClickListener {
                    // destination was captured when the view was created, so later changes to
                    // RouteFragment.destination do not affect this click.
                    if (destination != null) {
                        this@LpHandOffDetailsFragment.context?.let {
                            Loader.showLoading(
                                it,
                                "Adding handoff to route"
                            )
                            // The PICKED_UP status id is looked up in the cached profile; when the
                            // profile or that item is missing, 0 is sent as the status.
                            GetProfile.local(it) { ent ->
                                val setContainerRequest =
                                    createSetContainersForDestinationRequest(
                                        it,
                                        destination,
                                        ent?.orderStatusType?.items?.find {
                                            it.code == "PICKED_UP"
                                        }?.id ?: 0
                                    )
                                // A null request means there is no current location, and the toast
                                // is already shown. The loader shown above is hidden on this
                                // branch.
                                if (setContainerRequest != null) {
                                    // Container counts are posted first, and the pickup request is
                                    // only sent after this call returns OK, so a failure here
                                    // never sends the pickup.
                                    SetContainersForDestination.execute(
                                        it,
                                        setContainerRequest
                                    ) { result ->
                                        if (result.type == ApiResultType.OK) {
                                            // The pickup covers only the first order: its packages
                                            // become items of quantity and package type id, and
                                            // its id becomes orderId, falling back to an empty
                                            // list and 0. A missing location is sent as 0.0, 0.0.
                                            val createPickup =
                                                CreateLaboratoryPickupReq(
                                                    extras = listOf(),
                                                    geocode = LoginPreferences.getInstance(it).currentLocation
                                                        ?: Geocode(0.0, 0.0),
                                                    items = destination.orders?.firstOrNull()?.orderPackages?.map{
                                                        PickupItem(
                                                            quantity = it.quantity,
                                                            type = it.packageDetails.id
                                                        )
                                                    } ?: listOf(),
                                                    orderId = destination.orders?.firstOrNull()?.id
                                                        ?: 0,
                                                    time = DateUtils.currentUtc(
                                                        it
                                                    ),
                                                    note = null
                                                )
                                            // Each outcome hides the loader; only an OK result
                                            // leaves the screen through returnToRoute.
                                            CreateLaboratoryPickup.execute(
                                                it,
                                                createPickup
                                            ) { result ->
                                                if (result.type == ApiResultType.OK) {
                                                    Loader.hideLoading()
                                                    returnToRoute()
                                                } else {
                                                    Loader.hideLoading()
                                                    showToast(getString(R.string.network_error))
                                                }
                                            }
                                        } else {
                                            Loader.hideLoading()
                                            showToast(getString(R.string.network_error))
                                        }
                                    }
                                } else {
                                    Loader.hideLoading()
                                    showToast(getString(R.string.request_error))
                                }
                            }
                        }

                    } else {
                        showToast(getString(R.string.destination_not_found))

                    }
                }
            }
        // verify builds the delivery request first, and the confirmation dialog only appears when
        // it returns non-null.
        requireView().findViewById<Button>(R.id.ldHandOffDetailsNextBtn)
            .apply {
                background.colorFilter = colorFilter
                setOnClickListener { v: View ->
                    this@LpHandOffDetailsFragment.context?.let { ctx ->
                        verify(ctx, destination)?.let {
                            // Falls back to a fixed company name when the destination's contact
                            // has none.
                            val companyName = destination?.contact?.company?.name ?: "Northwind Lab"
                            Dialogs.showConfirmation(
                                ctx,
                                getString(R.string.info),
                                String.format(
                                    getString(R.string.hand_off_message),
                                    companyName
                                ),
                                false,
                                getString(R.string.yes).toUpperCase(),
                                getString(R.string.no).toUpperCase(),
                                null,
                                true
                            ) { dialogInterface, i ->
                                when (i) {
                                    // Only the positive button acts; any other choice closes the
                                    // dialog with nothing sent.
                                    DialogInterface.BUTTON_POSITIVE -> {
                                        createLaboratoryDelivery(ctx, destination, it)

                                    }
                                }
                            }
                        }
                    }

                }
            }
    }

    /**
     * Replaces containers with a new list rather than clearing the old one. The list gets one
     * entry per profile container with a non-null id, each at quantity 0; a null profile leaves it
     * empty.
     */
    private fun initializeContainersFromProfile(ctx: Context) {
        GetProfile.local(ctx) { ent ->
            containers = arrayListOf()
            ent?.containers?.items?.forEach {
                if (it.id != null) {
                    containers.add(Containers(it.id!!, 0, name = it.name))
                }
            }
        }
    }

    /**
     * Runs the delivery in two steps: the containers with the DELIVERED status, then the request
     * prepared by verify. On success the user chooses between the hand-off QR code and returning
     * to the route. Each failure hides the loader and shows a toast.
     */
    fun createLaboratoryDelivery(
        context: Context,
        destination: DestinationEnt?,
        values: CreateLaboratoryDeliveryReq
    ) {
        context.let { ctx ->
            Loader.showLoading(
                ctx,
                "Sending delivery details"
            )
            if (destination != null) {
                GetProfile.local(ctx) { ent ->
                    val setContainerRequest =
                        createSetContainersForDestinationRequest(
                            ctx,
                            destination,
                            ent?.orderStatusType?.items?.find {
                                // Prefers the profile's DELIVERED status id and falls back to
                                // OrderStatusType.DELIVERED's value when the profile or that item
                                // is missing.
                                it.code == "DELIVERED"
                            }?.id ?: OrderStatusType.DELIVERED.data.value
                        )
                    if (setContainerRequest != null) {
                        SetContainersForDestination.execute(
                            ctx,
                            setContainerRequest
                        ) { result ->
                            if (result.type == ApiResultType.OK) {
                                CreateLaboratoryDelivery.execute(ctx, values) { result ->
                                    if (result.type == ApiResultType.OK) {
                                        Loader.hideLoading()
                                        // Positive opens the QR code screen, negative pops back to
                                        // the route; other buttons do nothing.
                                        Dialogs.showConfirmation(
                                            ctx,
                                            getString(R.string.hand_off_title_delivery),
                                            getString(R.string.hand_off_message_delivery),
                                            false,
                                            getString(R.string.yes).toUpperCase(),
                                            getString(R.string.no).toUpperCase(),
                                            null,
                                            true
                                        ) { dialogInterface, i ->
                                            when (i) {
                                                DialogInterface.BUTTON_POSITIVE -> {
                                                    displayHandOffCode(ctx, destination)
                                                }
                                                DialogInterface.BUTTON_NEGATIVE -> {
                                                    returnToRoute()
                                                }
                                            }
                                        }
                                    } else {
                                        Loader.hideLoading()
                                        showToast(getString(R.string.network_error))
                                    }
                                }
                            } else {
                                Loader.hideLoading()
                                showToast(getString(R.string.network_error))
                            }
                        }
                    } else {
                        Loader.hideLoading()
                        showToast(getString(R.string.request_error))
                    }
                }
            }
            // This runs as soon as the requests are queued, not after they finish. details is
            // filled from the current extras only when they are set.
            val extra = transactionView.currentExtra.value
            if (extra != null) {
            this.details.clear()
            this.details.addAll(extra)
        }
        }
    }
    /**
     * Builds the container request from the current containers list, the destination's route and
     * stop ids, the current UTC time and the stored location. With no location it shows a toast
     * and returns null; with a null destination it returns null without a toast. Example: on the
     * pickup path a null location shows this toast and then the caller's request_error toast.
     */
    fun createSetContainersForDestinationRequest(context: Context,dest: DestinationEnt?,orderStatusType: Int): SetContainersForDestinationReq? {
        val scannedAt =  DateUtils.currentUtc(context)
        val currentLocation = loginPref.currentLocation
        if (currentLocation != null) {
            if (dest != null) {
                return SetContainersForDestinationReq(
                    dest.routeId,
                    dest.id,
                    scannedAt,
                    currentLocation,
                    containers,
                    orderStatusType
                )
            }
        } else {
            val message = context.getString(R.string.current_location_not_found)
            showToast( message)
        }
        return null
    }

    /**
     * The QR code carries only the current route id as a string, or "0" when there is no route;
     * the context and destination arguments do not change it.
     */
    fun displayHandOffCode(
        context: Context,
        destination: DestinationEnt
    ) {
        findNavController().navigate(
            R.id.generateQRCodeFragment,
            bundleOf("code" to (RouteFragment.route?.id ?: 0).toString())
        )
    }


    /**
     * Calls getStopsPref.routeCompleted with the given message or the default getting_stops text,
     * then pops back to routeFragment. Because inclusive is false, routeFragment stays on the
     * stack.
     */
    private fun returnToRoute(message: String? = null) {
        getStopsPref.routeCompleted((message ?: getString(R.string.getting_stops)))
        findNavController().popBackStack(
            R.id.routeFragment,
            false
        )
    }

    /**
     * Returns the delivery request, or null after a toast that says why. When blindCountCorrect is
     * set, orders come from the destination's corrected copy. One item is built per order, and all
     * items share the same extras, location, note and timestamp; packages are converted with
     * saveDelivery. A null destination returns null without any toast.
     */
    fun verify(ctx: Context, destination: DestinationEnt?):CreateLaboratoryDeliveryReq? {
        val orders =
            if(getStopsPref.blindCountCorrect){
                destination?.blindCountCorrect()?.orders
            } else destination?.orders
        // An empty or null order list blocks the delivery before the location is checked.
        if(destination != null && orders.isNullOrEmpty()){
            showToast(getString(R.string.delivery_summary_not_found))
        } else if (destination != null) {
            val location = loginPref.currentLocation
            if (location  != null) {
                val extras = getExtras()
                val note = transactionView.currentNote.value
                val scannedAt = DateUtils.currentUtc(ctx)
                return CreateLaboratoryDeliveryReq(
                    orders?.map{
                        CreateLaboratoryDeliveryItem(
                            extras = extras,
                            geocode = location,
                            orderId = it.id,
                            packages = it.orderPackages.map{it.saveDelivery()},
                            time = scannedAt,
                            note = note
                        )
                    } ?: listOf()
                )
            } else {
                showToast(getString(R.string.current_location_not_found))
            }
        }
        return null
    }

    /**
     * Adds one VERIFIED_BY extra when a verifier is set, then one SIGNATORY extra per image
     * flagged as a signature. Example: a verifier and two signature images give three extras.
     */
    private fun getExtras(): ArrayList<CreateLaboratoryDeliveryExtra> {
        val extras = arrayListOf<CreateLaboratoryDeliveryExtra>()
        transactionView.currentVerifiedBy.value?.let {
            extras.add(CreateLaboratoryDeliveryExtra(Extras.VERIFIED_BY.value,it))
        }
        galleryView.currentImage.value?.filter { it.isSignature }?.forEach {
            extras.add(CreateLaboratoryDeliveryExtra(Extras.SIGNATORY.value,it.signatoryName))
        }
        return extras
    }


    /**
     * The ctx argument is shadowed by the fragment's own context, and nothing happens when
     * RouteFragment.destination is null. The profile and stops loads are nested, so both fields
     * have been assigned before fillData reads them.
     */
    fun setupList(ctx: Context) {
        val dest  = RouteFragment.destination
        if (dest != null) {
            context?.let { ctx ->
                requireView().findViewById<TextView>(R.id.ldHandOffDetailsAddress).apply {
                    text = dest.contact?.company?.name
                }
                requireView().findViewById<TextView>(R.id.ldHandOffDetailsAddressLine2).apply {
                    text = dest.contact?.address?.getAllAddress(ctx)
                }
                GetProfile.local(ctx) { x ->
                    this.profile = x
                    GetStops.local(ctx) { ent ->
                        this.stops = ent
                        fillData(ctx, dest)
                    }
                }
            }
        }
    }

    fun fillData(ctx: Context, destination: DestinationEnt) {
        val data = ArrayList<GroupTitleWithAction>()
        // The string template renders a missing profile or name part as the text null.
        val name = "${this.profile?.user?.name} ${this.profile?.user?.surname}"

        val addressName = destination.contact?.address?.getAllAddress(ctx) ?: ""


        //delivery summary items
        val fromRoute = if (isPickup) lineHaulRouteName else stops?.routeTemplateName ?: ""
        // A pickup runs from the line-haul route to this route's template; a delivery runs the
        // other way.
        val toRoute = if (isPickup) stops?.routeTemplateName ?: "" else lineHaulRouteName
        arrayListOf(
            ItemNameWithValue("Code", "123456"),
            ItemNameWithValue("Address", addressName),
            ItemNameWithValue("Driver", name),
            ItemNameWithValue("From route", fromRoute),
            ItemNameWithValue("To route", toRoute),
        )
        // Item rows come from the destination's blind-count list sorted by sortOrder. The total
        // adds up previousQuantity over the rows; for example, 4 and 6 give "10".
        val list = destination.blindCountList()
        if (list.size > 1) {
            list.sortBy { it.sortOrder }
        }
        val total = list.map { it.previousQuantity }.sum().toString()

        // Each blind-count row becomes a child row, followed by a Total items row.
        data.add(GroupTitleWithAction("ITEM SUMMARY", ArrayList(list.map{it.toItemNameWithValue()}).apply{
            this.add(ItemNameWithValue("Total items", total))
        }))

        val totalContainers = arrayListOf<ItemNameWithValue>()
        containers.forEach {
            totalContainers.add(ItemNameWithValue(it.name ?: "", it.quantity.toString()))
        }
        // Bag quantities are parsed back from their strings to be summed; for example, 2 and 3
        // give Total bags "5".
        val total_containers = totalContainers.map { it.value.toInt() }.sum().toString()
        totalContainers.add(ItemNameWithValue("Total bags", total_containers))

        // The third argument makes the BAGS group actionable only for a pickup that came from a
        // scan.
        data.add(GroupTitleWithAction("BAGS", totalContainers,isPickup && args.fromScan))
        // this.list is the adapter field, separate from the local blind-count list above.
        this.list = ExpandableListAnyAdapter(
            ctx,
            R.layout.list_child_hand_off_details,
            R.layout.list_group_hand_off_details,
            data
        ) { groupPosition, childPosition, action ->
            val container = this.containers.firstOrNull()
            // The action edits only the first container, whichever group or row fired it. The
            // dialog is pre-filled with that container's current quantity; submitting stores the
            // number and calls setupList, which reloads the data and builds a new adapter.
            Dialogs.inputConfirmation(
                ctx,
                String.format(getString(R.string.add_item), container?.name ?: "Bag"),
                getString(R.string.enter_total_item),
                InputType.TYPE_CLASS_NUMBER,
                container?.quantity.toString(),
                false,
                getString(R.string.submit),
                getString(R.string.cancel),
                null, null
            ) { value ->
                this.containers.firstOrNull()?.quantity = value.toInt()
                setupList(ctx)
            }

        }
        // All groups are expanded again each time the adapter is replaced.
        requireView().findViewById<ExpandableListView>(R.id.lpHandOffList).setAdapter(this.list)
        AdapterUtils.expandAll(this.list, requireView().findViewById<ExpandableListView>(R.id.lpHandOffList))
    }
}
