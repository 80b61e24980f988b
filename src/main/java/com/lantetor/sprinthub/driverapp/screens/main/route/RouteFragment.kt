package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetPickupItemType
import com.lantetor.sprinthub.driverapp.models.api.endpoints.text_to_speech_settings.TextToSpeechSettingsGetAll
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.enum_.VoiceNotificationType
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt
import com.lantetor.sprinthub.driverapp.models.local.NetworkStatusEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteToDestinations
import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.dashboard.DashboardFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.standard.delivery.MoreButtonModal
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Formulas
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableTwoButtons
import com.lantetor.sprinthub.driverapp.views.adapters.OrderActions

class RouteFragment : BaseFragment() {

    companion object {
        const val TAG = "RouteFragment"
        const val ROUTE_ETA_INTERVAL = 2000L

        /**
         * Held in the companion object, so these values are shared by every instance and outlive a
         * single fragment's view.
         */
        private var route: RouteEnt? = null
        private var profile: ProfileEnt? = null
        private var destination: DestinationEnt? = null
        private var showIncident: Boolean = false

        private var packages: ArrayList<ItemsDetailsEnt> = arrayListOf()
        private var textToSpeech: ArrayList<TextToSpeechSettingsEnt> = arrayListOf()
    }
    private var arrivingDestinationId: Int? = null
    private val cachePriority = arrayOf(CachedPriorityType.CRITICAL.data.priority)
    private var cacheDialog: AlertDialog? = null
    private var list: ExpandableTwoButtons? = null
    private var isHorizontal: Boolean = false
    lateinit var routeEtaHandler: Handler
    /**
     * Re-posts itself every ROUTE_ETA_INTERVAL ms (2000) until onPause removes it, so the ETA
     * refresh runs only while the fragment is resumed. The view update is skipped when the
     * fragment is detached, yet the loop keeps rescheduling.
     */
    private val routeEtaRunnable = object : Runnable {
        override fun run() {
            context?.apply { routeEtaUpdateView() }
            routeEtaHandler.postDelayed(this, ROUTE_ETA_INTERVAL)
        }
    }

    private var getStopsObserver: LiveData<RouteToDestinations>? = null
    private var getNetworkObserver: LiveData<NetworkStatusEnt>? = null
    private var getCacheObserver: LiveData<MutableList<CachingRequestEnt>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The toolbar title reads the profile held by DashboardFragment, because this fragment's
        // own profile is loaded later, in onStart.
        activity?.findViewById<Toolbar>(R.id.toolbar)?.title =
            if (DashboardFragment.profile?.edition?.equals(getString(R.string.edition_hello_fresh)) == true)
                getString(R.string.delivery)
            else
                getString(R.string.route)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.refresh, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                writeLog(TAG, "Tapped Manual Refresh")
                // A manual refresh fetches stops directly without reloading the profile or
                // packages first.
                activity?.apply { getStops() }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_route, container, false)

    override fun onStart() {
        super.onStart()
        activity?.apply { setUpTheme() }
        setNetwork()
        getDetails()
    }

    /**
     * Text-to-speech settings load separately from the profile chain; stops are fetched only after
     * the profile and, for the antech edition, the pickup item types have loaded.
     */
    private fun getDetails() {
        getTextToSpeech()
        context?.apply {
            GetProfile.local(context = this) { response ->
                profile = response
                toggleOrderType()
                setPackages {
                    activity?.apply { getStops() }
                }
            }
        }
    }

    private fun getTextToSpeech() {
        context?.apply {
            TextToSpeechSettingsGetAll.local(context = this) { response ->
                textToSpeech = response
            }
        }
    }

    /**
     * The callback always runs exactly once, either after the pickup item types load for the
     * antech edition or immediately for any other edition.
     */
    internal fun Context.setPackages(callback: () -> Unit) {
        if (profile?.edition == getString(R.string.edition_antech)) {
            GetPickupItemType.local(this) { response ->
                packages = response
                callback()
            }
        } else {
            callback()
        }
    }

    private fun Context.routeEtaUpdateView() {
        val etaFormat = getString(R.string.default_date_pattern_target)
        val now = System.currentTimeMillis()
        route?.destinations?.forEach { dest ->
            val from = dest.etaStart?.let { DateUtils.changeToMilliseconds(it, etaFormat) }
            val to = dest.etaEnd?.let { DateUtils.changeToMilliseconds(it, etaFormat) }
            // A destination is judged only when both ETA bounds parse; for example, from 10:00 and
            // to 10:30 with now at 10:15 gives on time, before 10:00 too early, after 10:30 late.
            if (from != null && to != null) {
                val eta = when {
                    from > now -> getString(R.string.too_early)
                    to < now -> getString(R.string.late)
                    else -> getString(R.string.on_time)
                }
                // The list is rebuilt whenever any destination's stored indicator differs from the
                // computed one. This happens inside the loop, so several changed stops on one tick
                // trigger several rebuilds.
                if (dest.etaIndicator != eta) {
                    activity?.apply {
                        processList(isReset = true) { destinations ->
                            activity?.apply {
                                updateList(destinations)
                            }
                        }
                    }
                }
            }
        }

        // logic for arriving@customer notification
        val currentArrivingId = arrivingDestinationId
        loginPref.currentLocation?.let { location ->
            val destinationEnt = route?.destinations?.firstOrNull { destinationEnt ->
                destinationEnt.contact?.address?.geocode?.let {
                    Formulas.distance(location, it) <= destinationEnt.contact?.address!!.maxDistance
                }?.also { isNear -> if (isNear) arrivingDestinationId = destinationEnt.id } ?: false
            }

            // A null destinationEnt means no stop is in range; arrivingDestinationId then keeps
            // its last value, so returning to the same stop later is not announced again.
            if (destinationEnt != null && currentArrivingId != arrivingDestinationId) {

                VoiceNotificationType.ARRIVING_ORDER.data.getDynamicContent(
                    textToSpeech = RouteFragment.textToSpeech
                )?.let { arrivingOrder ->

                    // pickup or delivery
                    val orderCode = destinationEnt.orders.firstOrNull()?.status?.code
                    val pickupOrDelivery = getString(
                        if (forPickup.contains(orderCode)) R.string.pickup else R.string.delivery
                    )

                    // customer name and address
                    destinationEnt.contact?.let { contact ->

                        contact.getTitle(
                            context = applicationContext,
                            antechTitle = getString(R.string.edition_antech)
                        )?.let { customerName ->

                            destinationEnt.contact?.address?.addressLine1?.let { address ->

                                val customerNameAndAddress = String.format(
                                    getString(R.string.str_comma_str), customerName, address
                                )

                                // The placeholders are replaced only if the template contains
                                // them; customer name, title and address must all be non-null,
                                // otherwise nothing is spoken.
                                speakQueueAdd(
                                    arrivingOrder
                                        .replace(oldValue = "<pickup_or_deliver>", newValue = pickupOrDelivery)
                                        .replace(
                                            oldValue = "<customer_name_and_address>",
                                            newValue = customerNameAndAddress
                                        )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both stop and network observers are detached here, and the ETA loop is cancelled; the cache
     * observer is not touched here.
     */
    override fun onPause() {
        super.onPause()
        getStopsObserver?.removeObservers(this)
        getNetworkObserver?.removeObservers(this)
        // routeEtaHandler is created in onViewCreated, which runs before onResume/onPause, so the
        // lateinit is initialised by the time it is used here.
        routeEtaHandler.removeCallbacks(routeEtaRunnable)
    }

    override fun onResume() {
        super.onResume()
        // Starts the ETA loop immediately; onPause's removeCallbacks is what stops it.
        routeEtaHandler.post(routeEtaRunnable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before onResume posts the runnable, or the lateinit access throws.
        routeEtaHandler = Handler(Looper.getMainLooper())

        requireView().findViewById<TextView>(R.id.startRouteBtn)?.setOnClickListener(
            View.OnClickListener(StartRouteClickListener(this)::onClick)
        )

        requireView().findViewById<TextView>(R.id.networkStatusConnect)?.setOnClickListener {
            context?.apply {
                MobileUtils.networkOperatorSettings(context = this)
            }
        }

        requireView().findViewById<Button>(R.id.orderTypeBtn)?.setOnClickListener {
            context?.apply { toggleOrderType() }
        }

    }

    internal fun FragmentActivity.showNoVehicle() {
        writeLog(TAG, "No vehicle found for driver")

        updateRouteName()
        // Clearing the adapter empties the route list so no stale stops stay visible when the
        // driver has no vehicle.
        findViewById<ExpandableListView>(R.id.routeList).setAdapter(null as ExpandableListAdapter?)
        // Only the antech edition also reveals the noRoute label; every edition gets a toast.
        if (profile?.edition == getString(R.string.edition_antech)) {
            findViewById<TextView>(R.id.noRoute)
                .apply {
                    visibility = View.VISIBLE
                    getString(R.string.route_error_no_vehicle_laboratory).let { showToast(it) }
                }
        } else {
            getString(R.string.route_error_no_vehicle).let { showToast(it) }
        }
    }

    private val moreButtonOnClickListener = object: MoreButtonModal.OnClickListener {
        override fun onItemClick(value: OrderActions, destinationEnt: DestinationEnt?) {
            writeLog(TAG, value.toString())

            when (value) {
                OrderActions.CALL -> destinationEnt?.apply { checkContactNumber(destination = this) }
                OrderActions.TEXT -> destinationEnt?.apply { notifyContact(destinationEnt = this) }
                else -> {}
            }
        }
    }

    private val orderTypeOrderDecoration = object : ExpandableTwoButtons.OrderDecoration {

        // Each sort mode maps to the label for the other field shown beside the primary text.
        override fun getSecondaryText(order: OrderTypeSort): Int = when (order) {
            OrderTypeSort.PICK_UP_SORT -> R.string.address
            OrderTypeSort.DROP_OFF_SORT -> R.string.type
        }

        // Checks run in order, so a pickup destination for the antech edition resolves to pick_up
        // before any later type check. Type matching ignores case.
        override fun getPrimaryText(destination: DestinationEnt): Int = when {
            destination.type?.equals("pickup", ignoreCase = true) == true && profile?.edition == getString(R.string.edition_antech) -> {
                R.string.pick_up
            }
            destination.type?.equals("lab", ignoreCase = true) == true -> R.string.lab
            destination.type?.equals("resend", ignoreCase = true) == true -> R.string.resend
            destination.type?.equals("hospital", ignoreCase = true) == true -> R.string.hospital
            destination.type?.equals("airport", ignoreCase = true) == true -> R.string.airport
            destination.type?.equals("return", ignoreCase = true) == true -> R.string.returns
            destination.type?.equals("lb", ignoreCase = true) == true -> R.string.lb
            // Both the literal "blood" and ItemType.TYPE_BLOOD map to the same label.
            destination.type?.equals("blood", ignoreCase = true) == true ||
            destination.type?.equals(ItemType.TYPE_BLOOD, ignoreCase = true) == true -> {
                R.string.blood_get_prime
            }
            // For the hello fresh edition, a null destination type falls back to
            // individual_delivery.
            profile?.edition == getString(R.string.edition_hello_fresh) -> {
                destination.type?.let {
                    localizedHelloFresh(context = requireContext(), edition = profile?.edition, side = it, type = R.string.edition_hello_fresh)
                } ?: R.string.individual_delivery
            }
            else -> R.string.individual_delivery
        }
    }
}
