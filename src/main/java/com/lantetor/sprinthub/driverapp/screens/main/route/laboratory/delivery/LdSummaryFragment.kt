/*
 * Shows the orders for a laboratory delivery stop, builds a delivery request from them, and
 * submits it once the driver confirms. On start, orders come from the current route destination,
 * using the blind-count-corrected set when that flag is set. Each order gets its own update
 * adapter, and all of them are joined into one list. The next button checks that there are orders
 * and a current location, then asks for confirmation. After a yes, attachments are prepared
 * locally, the delivery is posted, attachments are sent one by one, and local state is updated
 * before going back to the route screen.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.laboratory.CreateLaboratoryDelivery
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.AddMultipleOrderStatusAttachment
import com.lantetor.sprinthub.driverapp.models.enum_.Extras
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.models.request.AddOrderStatusAttachmentMultipleReq
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryDeliveryExtra
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryDeliveryItem
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryDeliveryReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.AdapterUtils
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableUpdate
import com.lantetor.sprinthub.driverapp.views.adapters.RecyclerUpdateAdapter

class LdSummaryFragment : BaseFragment() {

    /**
     * Read once, when the fragment instance is built, from RouteFragment's shared destination;
     * later reassignment there is not seen by this field, although setupTheme reads
     * RouteFragment.destination again.
     */
    private val destination = RouteFragment.destination

    /**
     * Filled by getList; while it stays empty, verify refuses to build a request.
     */
    private var values: List<OrderEnt> = listOf()
    private var list: ExpandableUpdate? = null
    /**
     * One adapter per entry in values, in the same order; the expand/collapse toggle works on this
     * list.
     */
    private var adapters: List<RecyclerUpdateAdapter>? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ld_summary, container, false)
    }

    /**
     * Runs every time the fragment starts, so the theme and the whole adapter list are rebuilt on
     * each return to this screen.
     */
    override fun onStart() {
        super.onStart()
        context?.let { setupTheme(it) }
        context?.let { getList(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.ldSummaryCancelBtn).setOnClickListener {
            findNavController().popBackStack()
        }

        requireView().findViewById<Button>(R.id.ldSummaryNextBtn).setOnClickListener {
            context?.let { showDialog(it) }
        }

        requireView().findViewById<TextView>(R.id.ldSummaryExpand).setOnClickListener {
            // The label text is the state: if it currently reads expand, this tap expands
            // everything and the label switches to collapse.
            val isExpanded =
                requireView().findViewById<TextView>(R.id.ldSummaryExpand).text == getString(R.string.expand_n_all)
            requireView().findViewById<TextView>(R.id.ldSummaryExpand).text =
                getString(if (isExpanded) R.string.collapse_n_all else R.string.expand_n_all)
            AdapterUtils.expandOrCollapse(adapters?.toMutableList(), isExpanded)
        }

        requireView().findViewById<TextView>(R.id.orderIncidentBtn).setOnClickListener {
            context?.let {
                checkIncident(
                    it,
                    R.id.ldSummaryFragment
                )
            }
        }
    }

    /**
     * Builds one VERIFIED_BY extra when a verifier is set, plus one SIGNATORY extra per signature
     * image; for example, a verifier and two signatures give three extras.
     */
    private fun getExtras(): ArrayList<CreateLaboratoryDeliveryExtra> {
        val extras = ArrayList<CreateLaboratoryDeliveryExtra>()
        val verifiedText = transactionView.currentVerifiedBy.value
        if (verifiedText != null) {
            extras.add(
                CreateLaboratoryDeliveryExtra(
                    Extras.VERIFIED_BY.value,
                    verifiedText.toString()
                )
            )
        }

        // map is used only for its side effect of appending to extras; its result is discarded.
        galleryView.currentImage.value?.filter { it.isSignature }?.map {
            extras.add(
                CreateLaboratoryDeliveryExtra(
                    Extras.SIGNATORY.value,
                    it.signatoryName
                )
            )
        }
        return extras
    }

    /**
     * Returns null after a toast when there are no orders or no current location; otherwise it
     * returns one item per order, each sharing the same extras list, location, timestamp and
     * notes.
     */
    private fun verify(context: Context): CreateLaboratoryDeliveryReq? {
        if (values.isEmpty()) {
            showToast(context.getString(R.string.delivery_summary_not_found))
            return null
        }

        val location = loginPref.currentLocation
        return if (location != null) {
            val extras = getExtras()
            val notes = transactionView.currentNote.value
            // Computed once, so every item in the request carries the same UTC time.
            val utc = DateUtils.currentUtc(context)
            CreateLaboratoryDeliveryReq(values.map { ent ->
                CreateLaboratoryDeliveryItem(
                    extras,
                    location,
                    ent.id,
                    ent.orderPackages.map { it.saveDelivery() },
                    utc,
                    notes?.toString()
                )
            })
        } else {
            showToast(context.getString(R.string.current_location_not_found))
            null
        }
    }

    private fun showDialog(context: Context) {
        verify(context)?.let { orders ->
            Dialogs.showConfirmation(
                context,
                context.getString(R.string.info),
                context.getString(R.string.deliver_pickup_items_for_antech).format(destination?.contact?.company?.name ?: "Example Lab"),
                false,
                context.getString(R.string.yes),
                context.getString(R.string.no),
                listener = { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Context is re-read from the fragment because the dialog can be answered
                        // after the fragment has detached, in which case nothing is submitted.
                        this@LdSummaryFragment.context?.let { submit(it, orders) }
                    }
                }
            )
        }
    }

    /**
     * Chooses the loader message by whether images exist, then lets the local attachment step
     * produce one request per batch. The delivery is posted inside that callback, so attachments
     * are uploaded only after the delivery returns OK. Any other result hides the loader and shows
     * the error message, or a network error as fallback.
     */
    private fun submit(context: Context, orders: CreateLaboratoryDeliveryReq) {
        val images = galleryView.currentImage.value ?: ArrayList()
        Loader.showLoading(
            context, context.getString(
                if (images.isEmpty())
                    R.string.sending_delivery_details else R.string.sending_delivery_details_and_attachment
            )
        )
        AddMultipleOrderStatusAttachment.local(
            context,
            images,
            orders.items.map { it.orderId }) { attachmentResponse ->

            this@LdSummaryFragment.context?.let { ctx ->
                CreateLaboratoryDelivery.execute(ctx, orders) { result ->
                    if (result.type == ApiResultType.OK) {
                        // With no images, the prepared attachment requests are ignored and the
                        // flow goes straight to the local update.
                        if (images.isNotEmpty()) {
                            this@LdSummaryFragment.context?.let {
                                sendAttachment(it, attachmentResponse, { this@LdSummaryFragment.context?.let { it1 -> setLocalHideLoader(it1) } }) }
                        } else {
                            this@LdSummaryFragment.context?.let { setLocalHideLoader(it) }
                        }
                    } else {
                        Loader.hideLoading()
                        showToast(result.errorMessage ?: context.getString(R.string.network_error))
                    }
                }
            }
        }
    }

    /**
     * Once the local save finishes, hides the loader and clears the blind-count tries and
     * packages. It marks the route completed and pops back to the route fragment only if this
     * fragment is still the active destination.
     */
    internal fun setLocalHideLoader(context: Context) {
        CreateLaboratoryDelivery.setLocal(context) {
            Loader.hideLoading()
            getStopsPref.blindCountTries = 0
            getStopsPref.blindCountPackages = null
            if (isActive(R.id.ldSummaryFragment)) {
                getStopsPref.routeCompleted(context.getString(R.string.getting_new_route))
                findNavController().popBackStack(R.id.routeFragment, false)
            }
        }
    }

    /**
     * Sends the requests one at a time by recursion on counter. With three requests it sends
     * indices 0, 1 and 2, then reaches counter 3, which is at least the size, and runs the
     * callback.
     */
    private fun sendAttachment(
        context: Context,
        attachmentResponse: List<AddOrderStatusAttachmentMultipleReq>,
        callback: () -> Unit,
        counter: Int = 0
    ) {
        // The final callback runs only if this fragment is still active, so leaving the screen
        // mid-upload skips the local update.
        if (attachmentResponse.size <= counter) {
            if (isActive(R.id.ldSummaryFragment)) {
                callback()
            }
            return
        }

        AddMultipleOrderStatusAttachment.execute(
            context,
            attachmentResponse[counter]
        ) { result ->
            if (result.type != ApiResultType.OK) {
                // A failed upload only shows a toast; the chain still moves on to the next
                // request.
                showToast(result.errorMessage ?: context.getString(R.string.network_error))
            }
            // If the fragment has lost its context, the chain stops here and the callback never
            // runs.
            this@LdSummaryFragment.context?.let { sendAttachment(it, attachmentResponse, callback, counter + 1) }
        }
    }

    private fun setupTheme(context: Context) {
        requireView().findViewById<Button>(R.id.ldSummaryNextBtn).also {
            ViewUtils.company(context, it)
        }

        val stops = RouteFragment.destination

        requireView().findViewById<View>(R.id.ldSummaryIncidentView).also {
            // Visibility is changed only when incidents are enabled; otherwise the layout's
            // default stays. The view shows when any order at the stop has no incident sent yet,
            // and a null stop hides it.
            if (RouteFragment.showIncident) {
                val showIncident = stops?.orders?.any { !it.incidentSent } == true
                it?.visibility = if (showIncident) View.VISIBLE else View.GONE
            }
        }

        transactionView.currentVerifiedBy.value?.let {
            requireView().findViewById<TextView>(R.id.ldSummaryMessageTxt).text = it.toString()
        }

        requireView().findViewById<LinearLayout>(R.id.DSummaryNotesView)?.let { view ->
            val notes = transactionView.currentNote.value
            notes?.let {
                requireView().findViewById<TextView>(R.id.ldSummaryMessageNotesTxt).text =
                    it.toString()
            }
            // The notes block is hidden whenever no note has been entered.
            view.visibility = if (notes != null) View.VISIBLE else View.GONE
        }
    }

    private fun getList(context: Context) {
        // Does nothing when there is no destination, leaving values empty.
        destination?.let { stop ->
            values = if (getStopsPref.blindCountCorrect) stop.blindCountCorrect().orders
            else stop.orders
            // Packages are sorted by their detail sortOrder so the adapters list them in that
            // order.
            values.forEach { order ->
                order.orderPackages = order.orderPackages.sortedBy { it.packageDetails.sortOrder }
            }

            // Before each adapter is built, packages with no delivery quantity get 0; map is used
            // only for that side effect.
            adapters = values.map { order ->
                order.orderPackages.filter { it.deliveryQuantity == null }
                    .map { it.deliveryQuantity = 0 }
                RecyclerUpdateAdapter(context, order, isDelivery = true)
            }

            // With view types not isolated, all child adapters share view-type ids and view
            // holders, so the adapters must use consistent view-type values.
            val config = ConcatAdapter.Config.Builder()
                .setIsolateViewTypes(false)
                .build()

            // adapters was assigned on the statement just above, so the non-null assertion holds
            // here.
            val concatAdapter = ConcatAdapter(config, adapters!!)

            requireView().findViewById<RecyclerView>(R.id.ldSummaryExpandableList).also {
                it.layoutManager = LinearLayoutManager(it.context)
                it.adapter = concatAdapter
            }
        }
    }
}
