/*
 * Runs the driver's route screen. It loads the profile and stops into the shared companion fields,
 * shows the stop list and the order-type totals, and every two seconds re-checks each stop's ETA
 * window, announcing by voice any stop the driver has newly come within range of. Arrival starts
 * at checkArrive, which hands off to processArrive. The location-fix handler later calls
 * continueDestinationProcess, which picks a pickup or delivery path by edition and order status,
 * then shows the proximity warning or marks the stop arrived. Most steps end in asynchronous
 * callbacks, so the screen and destination are captured first and checked again before navigating.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.BuildConfig
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockIn
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockOut
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.GenerateEtaErrorCode
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.GenerateProximityCode
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.NotifyContact
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetPickupItemType
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.SetStartTime
import com.lantetor.sprinthub.driverapp.models.api.endpoints.text_to_speech_settings.TextToSpeechSettingsGetAll
import com.lantetor.sprinthub.driverapp.models.api.endpoints.user_event.CreateUserEvent
import com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle.GetChecklist
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.enum_.ContactSettingsEnum
import com.lantetor.sprinthub.driverapp.models.enum_.NetworkStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.OrderTypeItemTotal
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.models.enum_.UserEventType
import com.lantetor.sprinthub.driverapp.models.enum_.UserPreference
import com.lantetor.sprinthub.driverapp.models.enum_.VoiceNotificationType
import com.lantetor.sprinthub.driverapp.models.enum_.forDelivery
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt
import com.lantetor.sprinthub.driverapp.models.local.NetworkStatusEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteToDestinations
import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.request.CreateUserEventReq
import com.lantetor.sprinthub.driverapp.models.request.GenerateEtaErrorCodeReq
import com.lantetor.sprinthub.driverapp.models.request.GenerateProximityCodeReq
import com.lantetor.sprinthub.driverapp.models.request.NotifyContactReq
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.models.response.GetStopsRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.ArrivalWarningFlag
import com.lantetor.sprinthub.driverapp.models.shared.ButtonFragment
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.screens.main.dashboard.DashboardFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.standard.delivery.MoreButtonModal
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Formulas
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import com.lantetor.sprinthub.driverapp.utils.NumberUtils
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableTwoButtons
import com.lantetor.sprinthub.driverapp.views.adapters.OrderActions
import com.lantetor.sprinthub.driverapp.views.adapters.VerticalGridAdapter
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The fragment takes no arguments; its working data sits in the public companion fields, which any
 * code can read or replace and which outlive this instance and its view, so a new RouteFragment
 * starts with whatever route, destination and profile were last stored.
 */
@SuppressLint("MissingPermission,SetTextI18n,VisibleForTests")
@Suppress("PrivatePropertyName", "UnnecessaryVariable", "RedundantElseInIf")
class RouteFragment : BaseFragment() {

    companion object {
        const val TAG = "RouteFragment"
        /**
         * Period in milliseconds between runs of routeEtaRunnable, so indicators and the arrival
         * announcement are refreshed every two seconds while the fragment is resumed.
         */
        const val ROUTE_ETA_INTERVAL = 2000L
        private const val LOGD = "RouteFragment"

        /**
         * Most arrival methods below read these three fields and stop with a toast or a false
         * result when the one they need is null.
         */
        var route: RouteEnt? = null
        var destination: DestinationEnt? = null
        var profile: ProfileEnt? = null
        /**
         * Pickup item types shared by processList, which passes them to saveLocal, and by
         * setStopsLocal, which passes them to updateOrderPackages.
         */
        var packages = arrayListOf<ItemsDetailsEnt>()
        /**
         * Voice templates that VoiceNotificationType.getDynamicContent searches; a template
         * missing here means that announcement is silently skipped.
         */
        var textToSpeech = arrayListOf<TextToSpeechSettingsEnt>()
        var showIncident = false
    }
    /**
     * Id of the last stop found within its address's maxDistance; routeEtaUpdateView compares it
     * with the value from the previous tick so an arrival is spoken only once per newly reached
     * stop.
     */
    private var arrivingDestinationId: Int? = null
    /**
     * Holds only the CRITICAL priority, and both cacheCheck and cacheObserver pass this same
     * array, so the check and the progress dialog count the same pending requests.
     */
    private val cachePriority = arrayOf(CachedPriorityType.CRITICAL.data.priority)
    /**
     * Kept so cacheLoader can see whether its progress dialog is already on screen and not open a
     * second one.
     */
    internal var cacheDialog: AlertDialog? = null
    private var list: ExpandableTwoButtons? = null
    /**
     * Layout of the order-type bar: true is a single horizontal row, false a two-column grid;
     * toggleOrderType flips or forces it.
     */
    private var isHorizontal: Boolean = false
    /**
     * Created in onViewCreated; onResume, onPause and onRequestPermissionsResult use it, so they
     * must not run before the view has been created.
     */
    lateinit var routeEtaHandler: Handler
    /**
     * Reposts itself after every run, so the loop continues until onPause removes it; while the
     * fragment is detached the update step is skipped but the repost still happens.
     */
    private val routeEtaRunnable = object : Runnable {
        override fun run() {
            context?.apply { routeEtaUpdateView() }
            routeEtaHandler.postDelayed(this, ROUTE_ETA_INTERVAL)
        }
    }

    /**
     * The observed LiveData objects are kept so onPause and cacheObserver can detach this
     * fragment's observers from them.
     */
    private var getStopsObserver: LiveData<RouteToDestinations>? = null
    private var getNetworkObserver: LiveData<NetworkStatusEnt>? = null
    private var getCacheObserver: LiveData<List<CachingRequestEnt>>? = null

    /**
     * Sets the host toolbar title from DashboardFragment's profile rather than this class's,
     * showing "delivery" for the edition_hello_fresh edition and "route" for any other.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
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

    /**
     * Only the refresh item is handled here; it reloads stops with the loader, and the item is
     * still passed to the base implementation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                writeLog(TAG, "Tapped Manual Refresh")
                activity?.apply { getStops(this) }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_route, container, false)

    /**
     * Runs on every start, so the theme, network banner and details are rebuilt each time the
     * screen returns; because getDetails calls toggleOrderType without reset, the order-type
     * layout also flips on each start.
     */
    override fun onStart() {
        super.onStart()
        activity?.apply { setUpTheme() }
        setNetwork()
        getDetails()
    }

    /**
     * Voice templates and the profile are read from local storage; the order-type bar is rebuilt
     * right after GetDetailsLambda has been invoked with the profile.
     */
    private fun getDetails() {
        getTextToSpeech()
        context?.apply {
            GetProfile.local(context = this) { response ->
                GetDetailsLambda(this@RouteFragment).invoke(response)
                toggleOrderType()
            }
        }
    }

    private fun getTextToSpeech() {
        context?.apply {
            TextToSpeechSettingsGetAll.local(context = this, TextToSpeechLambda)
        }
    }

    /**
     * Only the edition_antech edition hands the callback to PackagesCallback together with a local
     * load of pickup item types; every other edition runs the callback at once.
     */
    internal fun Context.setPackages(callback: () -> Unit) {
        if (profile?.edition == getString(R.string.edition_antech)) {
            GetPickupItemType.local(this, PackagesCallback(callback))
        } else {
            callback()
        }
    }

    /**
     * Runs on each tick of routeEtaRunnable: first it compares every stop's current ETA state with
     * its stored indicator, then it checks whether the driver's last location is inside a stop's
     * range.
     */
    private fun Context.routeEtaUpdateView() {
        val etaFormat = getString(R.string.default_date_pattern_target)
        val now = System.currentTimeMillis()
        // Example with now at 10:00: a window of 10:30–11:00 gives too_early, 09:00–09:45 gives
        // late, 09:30–10:15 gives on_time; stops missing either bound or failing to parse are
        // skipped.
        route?.destinations?.forEach { dest ->
            val from = dest.etaStart?.let { DateUtils.changeToMilliseconds(it, etaFormat) }
            val to = dest.etaEnd?.let { DateUtils.changeToMilliseconds(it, etaFormat) }
            if (from != null && to != null) {
                val eta = when {
                    from > now -> getString(R.string.too_early)
                    to < now -> getString(R.string.late)
                    else -> getString(R.string.on_time)
                }
                // A mismatch rebuilds the whole list through processList with isReset, and each
                // mismatching stop starts its own rebuild within the same tick.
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
        // Picks the first stop whose geocode lies within its address's maxDistance and records its
        // id; stops without a geocode count as not near, and the non-null assertion is reached
        // only when a geocode exists, which needs an address.
        loginPref.currentLocation?.let { location ->
            val destinationEnt = route?.destinations?.firstOrNull { destinationEnt ->
                destinationEnt.contact?.address?.geocode?.let {
                    Formulas.distance(location, it) <= destinationEnt.contact?.address!!.maxDistance
                }?.also { isNear -> if (isNear) arrivingDestinationId = destinationEnt.id } ?: false
            }

            // Speaks only when a stop is in range and its id differs from the previous tick's;
            // since arrivingDestinationId is overwritten only when a stop is near, leaving and
            // re-entering the same stop's range is not announced again until another stop has been
            // reached.
            if (destinationEnt != null && currentArrivingId != arrivingDestinationId) {

                // The template comes from the downloaded textToSpeech settings; when none is
                // configured, nothing is spoken.
                VoiceNotificationType.ARRIVING_ORDER.data.getDynamicContent(
                    dynamicTextToSpeech = RouteFragment.textToSpeech
                )?.let { arrivingOrder ->

                    // pickup or delivery
                    val orderCode = destinationEnt.orders.firstOrNull()?.status?.code
                    // Chooses the spoken word from the first order only: a status in forPickup
                    // says pickup, any other status or no order says delivery.
                    val pickupOrDelivery = getString(
                        if (forPickup.contains(orderCode)) R.string.pickup else R.string.delivery
                    )

                    // customer name and address
                    destinationEnt.contact?.let { contact ->

                        contact.getTitle(
                            context = applicationContext,
                            edition = getString(R.string.edition_antech)
                        )?.let { customerName ->

                            destinationEnt.contact?.address?.addressLine1?.let { address ->

                                val customerNameAndAddress = String.format(
                                    getString(R.string.str_comma_str), customerName, address
                                )

                                // Fills both placeholders of the template; if the contact, its
                                // title or addressLine1 is missing, the announcement is dropped.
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
     * Detaches the stops and network observers and stops the ETA loop; removeCallbacks clears
     * every pending post of the runnable, however many were queued.
     */
    override fun onPause() {
        super.onPause()
        getStopsObserver?.removeObservers(this)
        getNetworkObserver?.removeObservers(this)
        routeEtaHandler.removeCallbacks(routeEtaRunnable)
    }

    override fun onResume() {
        super.onResume()
        // Starts the ETA loop with an immediate first run, so indicators are fresh as soon as the
        // screen resumes.
        routeEtaHandler.post(routeEtaRunnable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the main looper so routeEtaRunnable can touch views directly.
        routeEtaHandler = Handler(Looper.getMainLooper())

        requireView().findViewById<TextView>(R.id.startRouteBtn)?.setOnClickListener(
            View.OnClickListener(StartRouteClickListener(this)::onClick)
        )

        // The network banner's connect link opens the phone's network operator settings through
        // MobileUtils.
        requireView().findViewById<TextView>(R.id.networkStatusConnect)?.setOnClickListener {
            context?.apply {
                MobileUtils.networkOperatorSettings(context = this)
            }
        }

        requireView().findViewById<Button>(R.id.orderTypeBtn)?.setOnClickListener {
            context?.apply { toggleOrderType() }
        }

    }

    /**
     * Clears the stop list and toasts the no-vehicle message; the edition_antech edition also
     * shows the noRoute view and uses its own laboratory wording.
     */
    internal fun FragmentActivity.showNoVehicle() {
        writeLog(TAG, "No vehicle found for driver")

        updateRouteName()
        findViewById<ExpandableListView>(R.id.routeList).setAdapter(null as ExpandableListAdapter?)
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

    /**
     * The More modal offers only CALL and TEXT; any other value, including null, is ignored after
     * being logged.
     */
    private val moreButtonOnClickListener = object: MoreButtonModal.OnClickListener {
        override fun onItemClick(value: OrderActions?, destinationEnt: DestinationEnt?) {
            writeLog(TAG, value.toString())

            when (value) {
                OrderActions.CALL -> destinationEnt?.apply { checkContactNumber(destination = this) }
                OrderActions.TEXT -> destinationEnt?.apply { notifyContact(destinationEnt = this) }
                else -> {}
            }
        }
    }

    private val destinationOrderDecoration = object : ExpandableTwoButtons.OrderDecoration {

        // Secondary caption depends only on the sort kind: address for pickup sorting, type for
        // drop-off sorting.
        override fun getSecondaryText(order: OrderTypeSort): Int = when (order) {
            OrderTypeSort.PICK_UP_SORT -> R.string.address
            OrderTypeSort.DROP_OFF_SORT -> R.string.type
        }

        // Checks run in order and the first match wins; types compare ignoring case, so "LAB"
        // gives R.string.lab. "pickup" is recognised only for the edition_antech edition; under
        // edition_hello_fresh unmatched types go through localizedHelloFresh, and a null type
        // gives individual_delivery.
        override fun getPrimaryText(destination: DestinationEnt): Int = when {
            destination.destinationType?.equals("pickup", ignoreCase = true) == true && profile?.edition == getString(R.string.edition_antech) -> {
                R.string.pick_up
            }
            destination.destinationType?.equals("lab", ignoreCase = true) == true -> R.string.lab
            destination.destinationType?.equals("resend", ignoreCase = true) == true -> R.string.resend
            destination.destinationType?.equals("hospital", ignoreCase = true) == true -> R.string.hospital
            destination.destinationType?.equals("airport", ignoreCase = true) == true -> R.string.airport
            destination.destinationType?.equals("return", ignoreCase = true) == true -> R.string.returns
            destination.destinationType?.equals("lb", ignoreCase = true) == true -> R.string.lb
            destination.destinationType?.equals("blood", ignoreCase = true) == true ||
            destination.destinationType?.equals(ItemType.TYPE_BLOOD, ignoreCase = true) == true -> {
                R.string.blood_get_prime
            }
            profile?.edition == getString(R.string.edition_hello_fresh) -> {
                destination.destinationType?.let {
                    localizedHelloFresh(context = requireContext(), edition = profile?.edition, side = it, type = R.string.edition_hello_fresh)
                } ?: R.string.individual_delivery
            }
            else -> R.string.individual_delivery
        }
    }

    // The hello fresh edition labels a destination type by the string resource of the same name.
    private fun localizedHelloFresh(context: Context, edition: String?, side: String, type: Int): Int =
        context.resources.getIdentifier(side.lowercase(), "string", context.packageName)
            .takeIf { it != 0 && edition == context.getString(type) } ?: R.string.individual_delivery

    /**
     * Clears the list and shows the no-route state; the edition_antech edition then branches on
     * when stops were last fetched and always starts autoLogOff, while other editions only fill
     * the standard no-route panel texts.
     */
    internal fun showChangeRoute(context: Context) {
        activity?.let {
            it.updateRouteName()
        }
        val list: ExpandableListView? = view?.findViewById(R.id.routeList)
        list?.setAdapter(null as ExpandableListAdapter?)
        if (RouteFragment.profile?.edition == context.getString(R.string.edition_antech)) {
            // If stops are retrieved today, show noRouteLaboratory view
            if (DateUtils.isToday(getStopsPref.getStopsTimeMillis)) {
                // Relies on the view still existing; the non-null assertion throws if this runs
                // after the view has been destroyed.
                view!!.findViewById<View>(R.id.routeListNoRouteLaboratory).visibility =
                    View.VISIBLE
            }
            else { // Else it's an old no route state and route not found dialog must appear
                view!!.findViewById<TextView>(R.id.noRoute).visibility = View.VISIBLE
                // Positive answer opens the route selection screen; the negative one only
                // dismisses the dialog.
                Dialogs.showConfirmation(
                    context,
                    title = context.getString(R.string.info),
                    message = context.getString(R.string.route_not_found_message),
                    positiveButton = context.getString(R.string.MA_dialog_pos),
                    negativeButton = context.getString(R.string.MA_dialog_neg),
                    listener = DialogInterface.OnClickListener { _, i ->
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            findNavController().navigate(R.id.selectRouteFragment)
                        }
                    }
                )
            }
            // Runs for both sub-cases of the edition_antech branch, including a no-route state
            // found today.
            autoLogOff()
        }
        else {
            view?.findViewById<View?>(R.id.routeListNoRouteLaboratory)?.visibility =
                View.VISIBLE
            view?.findViewById<TextView?>(R.id.noRouteTitle)?.text =
                context.getString(R.string.no_route_found_standard)
            view?.findViewById<TextView?>(R.id.noRouteSubtitle)?.text =
                context.getString(R.string.no_route_found_standard_message)
        }
    }

    /**
     * Records the moment no route was first seen, keeping an earlier value because zero means
     * unset; clocks out without waiting for the result, then asks a MainActivity host to show its
     * auto log-off; other hosts get nothing.
     */
    private fun autoLogOff() {
        if (getStopsPref.noRouteTimeMillis == 0L) {
            getStopsPref.noRouteTimeMillis = System.currentTimeMillis()
        }
        if (RouteFragment.profile?.isClockedIn == true) {
            context?.let { it.clockOut(null) }
        }
        (activity as? MainActivity)?.showAutoLogOff()
    }

    /**
     * The loader text defaults to getting_route, and the same text is handed to
     * GetStopsResultLambda along with the fragment and activity.
     */
    internal fun getStops(activity: FragmentActivity, message: String? = null) {
        writeLog.invoke("RouteFragment", "Getting stops")
        // The loader stays up until GetStopsResultLambda has handled the result.
        Loader.showLoading(activity, message ?: activity.getString(R.string.getting_route))
        GetStops.execute(activity.applicationContext,
            GetStopsResultLambda(this, activity, message ?: activity.getString(R.string.getting_route)))
    }

    /**
     * Null emissions are ignored; each status change redraws the banner through networkView while
     * the fragment's lifecycle is active.
     */
    private fun setNetwork() {
        getNetworkObserver = driverView?.getNetwork()
        getNetworkObserver?.observe(this, Observer<NetworkStatusEnt> {
            if (it != null) {
                activity?.let { it1 -> networkView(it1, it.status) }
            }
        })
    }

    /**
     * Any status other than ON_AVAILABLE shows the banner. "onUnavailable" and "onLost" have their
     * own title and subtitle, and every other status falls to the offline-mode texts; for example,
     * "onLost" shows onlost_network_title.
     */
    private fun networkView(activity: FragmentActivity, status: String) {
        if (status != NetworkStatusType.ON_AVAILABLE.data.code) {
            activity.findViewById<View?>(R.id.routeNetworkStatus)?.visibility =
                View.VISIBLE
            val currentStatus = NetworkStatusType.values().find {
                it.data.code == status
            }?.data

            val statusTitle: String = when (status) {
                "onUnavailable" -> {
                    activity.getString(R.string.onUnavailable_network_title)
                }
                "onLost" -> {
                    activity.getString(R.string.onlost_network_title)
                }
                else -> activity.getString(R.string.offline_mode_title)
            }
            val statusSubTitle = when (status) {
                "onUnavailable" -> {
                    activity.getString(R.string.onUnavailable_network_subtitle)
                }
                "onLost" -> {
                    activity.getString(R.string.onlost_network_subtitle)
                }
                else -> activity.getString(R.string.offline_mode_subtitle)
            }
            activity.findViewById<TextView?>(R.id.networkStatusTitle)?.text = statusTitle
            activity.findViewById<TextView?>(R.id.networkStatusMessage)?.text = statusSubTitle

        }
        else {
            activity.findViewById<View?>(R.id.routeNetworkStatus)?.visibility =
                View.GONE
        }
    }

    /**
     * StopsObserver receives every emission of the driver view's stops; onPause detaches it.
     */
    internal fun setStops() {
        getStopsObserver = driverView?.stops
        getStopsObserver?.observe(this, StopsObserver(this))
    }

    /**
     * The departure tab is shown only when the route has neither a departure nor a stop whose
     * STOP_TYPE setting reads "startpoint" in any case.
     */
    internal fun checkDeparture() {
        activity?.let {
            val departure = route?.departure
            val startPoint = route?.destinations?.find {
                it.contact?.settings?.find { it.code == ContactSettingsEnum.STOP_TYPE.value }?.value?.toLowerCase() == "startpoint"
            }
            it.findViewById<View?>(R.id.routeDepartureTab)?.visibility =
                if (startPoint == null && departure == null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Applies only to the edition_antech edition. Pickup counts as completed once no order
     * anywhere in the route has a status in forPickup; the route flag and the preference then
     * prevent a second announcement.
     */
    internal fun checkPickupCompleted() {
        context?.let { context ->
            if (RouteFragment.profile?.edition == context.getString(R.string.edition_antech)) {
                route?.let { route ->
                    // If there are orders for pickup then pickup is not completed
                    if (route.destinations.any {
                            it.orders.any { forPickup.contains(it.status.code) }
                        }) {
                        return
                    }
                    if (route.isPickupCompleted) {
                        return
                    }
                    // The flag and the stored route id are written before the template and contact
                    // checks, so a missing template or delivery contact still marks pickup
                    // completed without speaking.
                    route.isPickupCompleted = true
                    getStopsPref.setLastRoutePickupCompleted(route.id)
                    val content = VoiceNotificationType.PICKUP_COMPLETED.data
                        .getDynamicContent(RouteFragment.textToSpeech)

                    content ?: return@let
                    val dd = route.deliveryDestination() ?: return@let
                    val contact = dd.contact ?: return@let

                    val text = content.replace(
                        "<customer_name_and_address>",
                        String.format(
                            context.getString(R.string.str_comma_str),
                            contact.getTitle(context,
                                context.getString(R.string.edition_antech)),
                            contact.address.addressLine1)
                    )
                    speakQueueAdd(text)
                }
            }
        }
    }

    /**
     * Needs a profile; builds the clock-in request and, from the route, the departure request for
     * the profile's vehicle, and only a departure request leads on to checkChecklist.
     */
    private fun processChecklist(context: Context) {
        val profile = RouteFragment.profile
        if (profile == null) {
            showToast(context.getString(R.string.profile_not_found))
            return
        }
        val clockIn = profile.sendClockIn(context)
        val departureTime = route?.sendDeparture(context, profile.vehicle?.id)

        if (departureTime != null) {
            writeLog.invoke("RouteFragment", "Sending departure time : $departureTime")
            // The final success is not acted on here; the handler only hides the loader.
            checkChecklist(departureTime, clockIn, ChecklistResultHandler)
        }
        else {
            showToast(context.getString(R.string.route_details_not_found))
        }
    }

    internal fun checkChecklist(
        setStartTime: SetStartTimeReq,
        clockIn: ClockReq? = null,
        callback: (Boolean) -> Unit
    ) {
        // Does nothing when the fragment is detached; otherwise the loader stays up while the
        // vehicle checklist is fetched.
        context ?.let { context ->
            Loader.showLoading(context, context.getString(R.string.getting_vehicle_checklist))

            // A non-empty checklist opens the checklist dialog; otherwise the start time is sent,
            // then the clock-in when needed
            context.getVehicleChecklist(ChecklistLoadedHandler(context, this, callback, clockIn, setStartTime))
        }
    }

    /**
     * The callback runs only on OK; a failure toasts the server message or a generic network error
     * and leaves the callback uncalled, so the caller never continues.
     */
    internal fun executeDriverClockIn(context: Context, clockIn: ClockReq, callback: (Boolean) -> Unit) {
        ClockIn.execute(context, clockIn, object : ((ApiResult<Any>) -> Unit)  {
            override fun invoke(apiResult: ApiResult<Any>) {

                if (apiResult.type == ApiResultType.OK) {
                    callback.invoke(true)
                }
                else {
                    showToast(apiResult.errorMessage ?: (context.getString(R.string.network_error) + " " + context.getString(R.string.try_again)))
                }
            }
        })
    }

    internal fun executeSetStartTime(context: Context, setStartTime: SetStartTimeReq, callback: (Boolean) -> Unit) {
        SetStartTime.execute(context, setStartTime, ExecuteSetStartTimeHandler(this, context, setStartTime, callback))
    }

    /**
     * Only the edition_hello_fresh edition with a route whose destination list is empty; a null
     * list is skipped because isEmpty() == true fails.
     */
    internal fun checkRouteDestinations() {
        profile?.run {
            if (edition == getString(R.string.edition_hello_fresh)) {
                route?.run {
                    if (destinations?.isEmpty() == true) {
                        // A true result means critical cached requests are still pending, so
                        // delivered orders are not yet on the server and the no-route state is
                        // shown; false or null refetches the stops with the pending-route message.
                        cacheCheck(false) {
                            when {
                                it == true -> {
                                    writeLog(
                                        LOGD, "Orders are delivered but not processed in backend"
                                    )
                                    showToast(getString(R.string.route_completed_orders_processing_in_server))
                                    showChangeRoute(requireActivity())
                                }
                                else -> activity?.let { getStops(it, getString(R.string.getting_pending_route)) }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads locally cached requests of CRITICAL priority and lets CacheCheckCallback report
     * through callback; nothing happens when the fragment is detached.
     */
    private fun cacheCheck(showDialogLoader: Boolean, callback: (isCaching: Boolean?) -> Unit) {
        writeLog(LOGD, "Cache check start")
        context?.run {
            CachingRequest.prioritiesLocal(
                this, cachePriority, CacheCheckCallback(this@RouteFragment, showDialogLoader, callback)
            )
        }
    }

    internal fun cacheLoader(callback: () -> Unit) {
        writeLog(LOGD, "Cache loading in progress")
        context?.run {
            // A dialog already on screen is reused, and in that case this call neither attaches an
            // observer nor reaches the callback.
            if (cacheDialog == null || !cacheDialog!!.isShowing) {
                val dialogLayout = ViewUtils.inflater(this, R.layout.dialog_loader)
                val progress = dialogLayout.findViewById<ProgressBar>(R.id.dialogProgress)
                val percentage =
                    dialogLayout.findViewById<TextView>(R.id.dialogProgressPercentage)
                val value = dialogLayout.findViewById<TextView>(R.id.dialogProgressValue)
                // The progress bar is tinted with the company's primary colour, so that stored
                // value must be a colour string Color.parseColor accepts.
                val loaderColor =
                    Color.parseColor(CompanyPreferences.getInstance(this).primary)
                val builder = AlertDialog.Builder(this)
                progress.progressDrawable.setColorFilter(
                    loaderColor, PorterDuff.Mode.SRC_IN
                )
                builder.setView(dialogLayout)
                builder.setCancelable(true)
                cacheDialog = builder.create()
                cacheDialog?.show()
                cacheObserver(progress, percentage, value, callback)
            }
        }
    }

    /**
     * Replaces any earlier cache observer and stamps cachingLastModification. When the profile has
     * no user id nothing is observed and the callback is never reached from here.
     */
    internal fun cacheObserver(
        progress: ProgressBar, percentage: TextView, value: TextView, callback: () -> Unit
    ) {
        val cacheList = arrayListOf<CachingRequestEnt>()
        loginPref.cachingLastModification = System.currentTimeMillis()
        getCacheObserver?.removeObservers(this)
        getCacheObserver = profile?.user?.id?.let { id -> driverView?.getCache(id, cachePriority) }
        getCacheObserver?.observe(
            this,
            Observer {
                if (activity != null) {
                    when {
                        // An empty or null list means every critical request has been sent, so
                        // observing stops and the callback continues the caller's flow.
                        it.isNullOrEmpty() -> {
                            getCacheObserver?.removeObservers(this)
                            callback()
                        }
                        else -> {
                            // cacheList accumulates every request seen, replacing equal entries:
                            // first emission 5 pending gives total 5, remaining 0, 0%; a later
                            // emission of 3 of them keeps total 5, remaining 2, 40% and shows
                            // "2/5".
                            cacheList.removeAll(it)
                            cacheList.addAll(it)
                            val total = cacheList.size
                            val remaining = total - it.size
                            val p = (remaining.toFloat() / total * 100).roundToInt()
                            writeLog(LOGD, "Cache check percentage = $p")
                            progress.progress = p
                            percentage.text = String.format(getString(R.string.int_percentage), p)
                            value.text = String.format(
                                getString(R.string.int_slash_int), remaining, total
                            )
                        }
                    }
                }
            })
    }

    /**
     * Orders awaiting confirmation take precedence; the cancelled branch is reached only when
     * forConfirmation is null or empty.
     */
    internal fun checkForConfirmationAndCancelled() {
        activity?.run {
            val fm = supportFragmentManager
            when {
                route?.forConfirmation.isNullOrEmpty().not() -> {
                    /** all pending orders in route **/
                    val orderIds = route?.forConfirmation?.mapNotNull { destination ->
                        Log.d(LOGD, destination.orders.toString())
                        destination.orders.map { order -> order.id.toString() }
                    }?.flatten()

                    /** Creating receive event with will call status for every order **/
                    val loginPref = LoginPreferences.getInstance(this)
                    val location = loginPref.currentLocation
                    // One RECEIVE_WILL_CALL event per order id, enqueued with IMPORTANT priority
                    // and the current UTC time; latitude and longitude stay null when no location
                    // is stored.
                    orderIds?.forEach { id ->
                        val event = CreateUserEventReq(
                            UserEventType.RECEIVE_WILL_CALL.value,
                            id,
                            DateUtils.currentUtc(this),
                            location?.latitude,
                            location?.longitude
                        )
                        CreateUserEvent.enqueue(
                            this,
                            event,
                            CachedPriorityType.IMPORTANT,
                            ConfirmationCheckCallback
                        )
                    }

                    val gson = Gson()
                    // NewOrdersFragment receives the profile's order status types as JSON; without
                    // them no dialog is shown although the events are already queued.
                    profile?.orderStatusType?.let { type ->
                        NewOrdersFragment.show(fm, gson.toJson(type))
                    }
                }
                route?.cancelled.isNullOrEmpty().not() -> {
                    // Only cancellations the driver has not seen open UpdateOrdersFragment.
                    val isAnyNewCancelled =
                        route?.cancelled?.any { cancelled -> cancelled.seen.not() } ?: false
                    if (isAnyNewCancelled) UpdateOrdersFragment.show(fm)
                }
            }
        }
    }

    /**
     * Builds the route's destination list; for the Antech edition the orders of the first
     * destination that still has orders for delivery are saved locally with their packages
     */
    internal fun FragmentActivity.processList(
        isReset: Boolean = false, callback: (list: ArrayList<DestinationEnt?>) -> Unit
    ) {
        // withIndicator receives isReset; when there is no route or it returns null, the callback
        // is never called.
        route?.withIndicator(this, isReset)?.run {
            // Copies the destinations so the null placeholder inserted below does not alter
            // route.destinations.
            val list = arrayListOf<DestinationEnt?>(*destinations.toTypedArray())
            when {
                // Every edition except edition_antech gets the copied list unchanged.
                profile?.edition != this@processList.getString(R.string.edition_antech) -> callback(list)
                else -> {
                    // First destination with an order for delivery that isn't a handoff
                    val firstOrder = destinations.find { destination ->
                        destination.orders.any { order ->
                            forDelivery.contains(order.status.code) && order.orderType.code != "HANDOFF"
                        }
                    }

                    firstOrder?.run {
                        /** If delivery lab isn't arrived yet but still has picked up orders then add a NULL */
                        if (arrivedDeliveryLab.not() && getStopsPref.editPickedUpCount > 0) list.add(
                            0, null
                        )
                        // indexOf still finds the stop after the null insert at position 0 has
                        // shifted it; its orders are replaced by saveLocal results built with the
                        // shared packages.
                        list[list.indexOf(firstOrder)]?.orders = orders.map {
                            it.saveLocal(packages)
                        }
                    }
                    callback(list)
                }
            }
        }
    }
    internal fun FragmentActivity.updateRouteOrderType() {
        // Passing true forces the horizontal single-row layout instead of flipping it.
        toggleOrderType(true)
    }
    private val orderTypeOrderDecoration = OrderTypeOrderDecoration()

    private fun Context.toggleOrderType(reset: Boolean? = null) {
        // With reset true the bar is always horizontal; without it the layout alternates, so
        // horizontal becomes grid and grid becomes horizontal.
        isHorizontal = reset == true || !isHorizontal

        // The edition_antech edition counts orders still to pick up as well as to deliver; other
        // editions count only orders for delivery.
        val status = if (profile?.edition == getString(R.string.edition_antech)) {
            forPickup + forDelivery
        } else {
            forDelivery
        }

        // display bar for order type
        val totals = ArrayList<OrderTypeItemTotal>()
        // For each order type, totals counts orders across all stops whose type description
        // matches and whose status is in the chosen set.
        profile?.orderTypes?.items?.forEach { orderType ->
            val label = orderType.description?.uppercase(Locale.getDefault())
            val items = route?.destinations?.flatMap { destination ->
                    (destination?.orders ?: emptyList()).filter { order ->
                        order.orderType.description == orderType.description &&
                                status.contains(order.status.code)
                    }
                }
            val total = items?.size ?: 0
            // The non-null assertion on the label requires every order type to have a description;
            // a null one throws here.
            totals.add(OrderTypeItemTotal(label!!, orderType.description, total))
        }

        // Other editions hide empty types: totals of 3, 0 and 1 leave two entries, so the toggle
        // button stays hidden, because it needs more than two.
        val temp = if (profile?.edition == getString(R.string.edition_antech)) {
            totals
        } else totals.filter { it.total != 0 }

        if (temp.size > 2) {
            requireView().findViewById<Button>(R.id.orderTypeBtn)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<Button>(R.id.orderTypeBtn)?.visibility = View.GONE
        }

        val layoutManager = if (isHorizontal) {
            requireView().findViewById<Button>(R.id.orderTypeBtn).text =
                getString(R.string.show_n_all)
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        } else {
            requireView().findViewById<Button>(R.id.orderTypeBtn).text =
                getString(
                    R.string.show_n_less
                )
            GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false)
        }

        requireView().findViewById<RecyclerView>(R.id.orderTypeList).layoutManager = layoutManager
        // The decoration is removed before it is added so repeated toggles do not stack its
        // spacing.
        requireView().findViewById<RecyclerView>(R.id.orderTypeList)
            .removeItemDecoration(orderTypeOrderDecoration)
        requireView().findViewById<RecyclerView>(R.id.orderTypeList)
            .addItemDecoration(orderTypeOrderDecoration)
        requireView().findViewById<RecyclerView>(R.id.orderTypeList)
            ?.adapter = VerticalGridAdapter(
            applicationContext,
            R.layout.list_item_order_type,
            R.id.orderTypeName,
            temp
        )

        // Visibility uses totals rather than the filtered list, so the tab stays visible while the
        // profile defines order types and delivery is not marked completed.
        requireView().findViewById<View>(R.id.routeOrderTypeTab)?.visibility =
            if (totals.isNotEmpty() &&
                !(getStopsPref.deliveryCompleted)
            )
                View.VISIBLE
            else
                View.GONE
    }


    internal fun FragmentActivity.updateList(
        destinations: ArrayList<DestinationEnt?>,
    ) {

        // Rebuilds the stop adapter only when the list view and a profile both exist; the log
        // lists every order id with its status code.
        writeLog("RouteFragment", "update list. " + destinations.map { dest -> dest?.orders?.map { "${it.id}: ${it.status.code}" } })
        val expandableListView = findViewById<ExpandableListView>(R.id.routeList)
        if (expandableListView != null && profile != null) {
            val applicationContext = applicationContext
            val primary = CompanyPreferences.getInstance(applicationContext).primary
            val parseColor = Color.parseColor(primary)
            // App settings hold base64 encoded JSON; a missing, undecodable or non-boolean value
            // makes showPickedUpQty false.
            val showPickedUpQty = StringUtils.base64DecodeString(profile?.appSettings?.items?.firstOrNull {
                it.attribute == AppSettings.SHOW_PICKED_UP_QTY.value
            }?.value)?.let {
                try {
                    Gson().fromJson(it, Boolean::class.javaObjectType)
                } catch (err: Exception) {
                    null
                }
            } ?: false

            // Order locking defaults to true when the setting is missing or unreadable.
            val lockOrderPicking = StringUtils.base64DecodeString(profile?.appSettings?.items
                ?.firstOrNull { it.attribute == AppSettings.ROUTE_ORDER_LOCK.value }
                ?.value)?.let {
                    try {
                        Gson().fromJson(it, Boolean::class.javaObjectType)
                    } catch (err: Exception) {
                        null
                    }
                } ?: true

            // The driver's SKIP_ORDER preference wins; without it skipping follows the lock, so a
            // missing lock setting gives lock true and skipping false.
            val skipOrdersEnabled = profile?.userPreferences?.items?.find {
                it.code == UserPreference.SKIP_ORDER.value
            }?.value ?: !lockOrderPicking


            // Log only: lists, for the edition_antech edition, orders of stops that have no
            // picked-up order.
            if (profile?.edition == getString(R.string.edition_antech)) {
                writeLog("RouteFragment", "stops list to display ${
                    destinations.filter { dest ->
                        val pickedLaboratories = dest?.orders?.find {
                            it.status.code == OrderStatusType.PICKED_UP.data.code
                        }
                        pickedLaboratories == null}.map { dest -> dest?.let { d -> d.orders?.map { "OrderID: ${it.id}-${d.contact?.getTitle(this@updateList,"Laboratory")}" } } }
                    }")
            }
            list = ExpandableTwoButtons(
                applicationContext,
                parseColor,
                destinations,
                profile?.edition,
                showPickedUpQty,
                skipOrdersEnabled,
                getStopsPref.editPickedUpCount,
                expandableListView
            ) { action, index ->
                destinations[index]?.let { updateCurrentDestination(it) }
                // The tapped stop becomes the companion destination before each action, so DETAILS
                // and EDIT, which navigate without arguments, depend on it being set first.
                when (action) {
                    OrderActions.ARRIVE -> destinations[index]?.let { checkArrive(it) }

                    OrderActions.CALL -> destinations[index]?.let { checkContactNumber(it) }

                    OrderActions.DETAILS -> findNavController().navigate(R.id.action_routeFragment_to_routeStopDetails)

                    OrderActions.DIRECTION -> destinations[index]?.let { checkDestination(it) }

                    OrderActions.EDIT -> findNavController().navigate(R.id.action_routeFragment_to_lpUpdateFragment)

                    OrderActions.MORE -> destinations[index]?.let { showMoreButtons(it) }

                    OrderActions.TEXT -> destinations[index]?.let { notifyContact(it) }
                }
            }

            // Adapter and visibility changes are posted to the UI thread; when the location
            // service is not running, a MainActivity host checks permissions before binding it.
            runOnUiThread(Runnable {
                findViewById<TextView>(R.id.noRoute).visibility = View.INVISIBLE
                findViewById<View>(R.id.routeListNoRouteLaboratory).visibility = View.INVISIBLE

                expandableListView.setAdapter(list)

                if (!LocationUpdatesService.IS_RUNNING) {
                    Log.d("MainActivity", "Location permission check on new route")
                    (this@updateList as? MainActivity)?.permissionsBeforeBind()
                } else {
                    Log.d("MainActivity", "Location running on new route")
                }
            })
        }
    }


    /**
     * Offers only CALL and TEXT for the given stop; selections come back through
     * moreButtonOnClickListener.
     */
    private fun showMoreButtons(destinationEnt: DestinationEnt) {
        val modal: MoreButtonModal =
            MoreButtonModal(
                moreButtonOnClickListener,
                listOf(OrderActions.CALL, OrderActions.TEXT),
                destinationEnt
            )

        modal.show(parentFragmentManager, "Order Actions")
    }


    private fun notifyContact(destinationEnt: DestinationEnt) {
        // Picks the first order whose note content is not empty; an order without any note also
        // qualifies, since null differs from "".
        val order = destinationEnt.orders.firstOrNull { it.note?.content != "" }
        order?.let {
            val orderId = order.id

            var currentLocation = loginPref.currentLocation
            currentLocation?.let {

                // Needs a stored location; latitude or longitude missing from it is sent as 0.0.
                val req = NotifyContactReq(
                    orderId,
                    latitude = currentLocation.latitude ?: 0.0,
                    longitude = currentLocation.longitude ?: 0.0
                )

                Loader.showLoading(requireContext(), "Sending SMS")
                NotifyContact.execute(requireContext(), req) {
                    Loader.hideLoading()
                    // The loader is hidden first, then results are dropped when the fragment was
                    // detached while waiting.
                    if (!isAdded) return@execute

                    when (it.type) {
                        ApiResultType.OK -> showToast("SMS successfully sent")
                        else -> {
                            val errorMessage =
                                it.errorMessage ?: getString(R.string.network_error)

                            showToast(errorMessage)
                            writeLog("BaseFragment", errorMessage)
                        }
                    }
                }
            }
        }

    }


    ////////////////////////// UI METHODS //////////////////////////
    /// Sets the toolbar title, optionally followed by the given title
    internal fun FragmentActivity.updateRouteName(title: String? = null) {
        // With a title the toolbar reads prefix and title joined by str_colon_str; without one it
        // shows only the prefix.
        val prefix = if (profile?.edition == getString(R.string.edition_hello_fresh))
            getString(R.string.delivery) else
            getString(R.string.route)

        findViewById<Toolbar>(R.id.toolbar)?.title =
            title?.let {
                String.format(getString(R.string.str_colon_str), prefix, it)
            } ?: prefix
    }

    /**
     * Applies the company theme to the order-type bar background, its list and the dialog progress
     * view.
     */
    private fun FragmentActivity.setUpTheme() {
        ViewUtils.routeTab(
            applicationContext,
            findViewById(R.id.orderTypeListBg),
            findViewById(R.id.orderTypeList),
            findViewById(R.id.dialogProgress)
        )
    }

    private fun checkContactNumber(destination: DestinationEnt) {
        writeLog(
            "RouteFragment",
            "Call clicked, load phone numbers"
        )
        if (context != null) {
            // The phone number screen has no arguments, so the stop is passed through the
            // companion destination.
            RouteFragment.destination = destination
            findNavController().navigate(R.id.action_routeFragment_to_phoneNumberFragment)
        }
    }

    private fun updateCurrentDestination(activeDestination: DestinationEnt) {
        // Clears the shared transaction and gallery state before switching stops so nothing from
        // the previous stop carries over.
        transactionView.reset()
        galleryView.reset()
        destination = activeDestination
    }


    private fun checkDestination(destination: DestinationEnt) {
        // Directions need a geocode; navigation happens only while the route screen is the active
        // destination, and a stop without a geocode only gets a toast.
        destination.contact?.address?.geocode?.let {
            writeLog(
                "RouteFragment",
                "Directions clicked"
            )
            if (isActive(R.id.routeFragment))
                findNavController().navigate(R.id.action_routeFragment_to_directionFragment)
        } ?: kotlin.run {
            showToast(getString(R.string.destination_not_found))
        }
    }

    private fun checkArrive(destination: DestinationEnt) {
        // Does nothing when the fragment is detached; the arrival chain is built with the
        // application of this fragment's context.
        context?.let { context ->
            writeLog(
                "RouteFragment",
                "on tap arrive at order: ${destination.orders.map { it.id }}"
            )

            // Arrival processing first, then the ETA check, which dispatches the arrival.
            processArrive(context, ArriveEtaCheckAction(context, this, destination))
        }
    }

    // Passes true when arrival is allowed, false when the ETA lock blocks it
    internal fun Context.checkEtaLock(destination: DestinationEnt, callback: (Boolean) -> Unit) {
        // A stop without a contact is refused. Otherwise arrival is blocked only when both the
        // tenant app setting and the contact's ETA_LOCK setting are on and the current time falls
        // outside the stop's ETA window.
        destination.contact?.let {
            var tenantEtaLocked = profile?.let { currentProfile ->
                StringUtils.base64DecodeString(
                    currentProfile.appSettings?.items?.firstOrNull {
                        it.attribute == AppSettings.ENABLE_ETA_LOCK.value
                    }?.value
                )?.let { jsonString ->
                    try {
                        Gson().fromJson(jsonString, Boolean::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
            } == true

            // The contact setting counts only when its value reads "true" ignoring case.
            var contactEtaLocked =
                it.settings?.firstOrNull { ContactSettingsEnum.ETA_LOCK.value == it.code }?.value?.lowercase() == "true"

            if (!tenantEtaLocked) {
                writeLog(
                    "RouteFragment",
                    "Tenant ETA lock disabled"
                )
                callback(true)
                return
            }
            if (!contactEtaLocked) {
                writeLog(
                    "RouteFragment",
                    "Contact ETA lock disabled"
                )
                callback(true)
                return
            }

            var etaStart = destination.etaStart
            var etaEnd = destination.etaEnd

            val firstOrder = destination.orders.firstOrNull()
            val firstOrderStatus = firstOrder?.status?.code

            // The time-difference pattern follows the first order: a delivery status uses
            // default_date_pattern_na_sss, anything else default_date_pattern_na_a.
            val inputFormat =
                if (forDelivery.contains(firstOrderStatus)) getString(
                    R.string.default_date_pattern_na_sss
                ) else
                    getString(R.string.default_date_pattern_na_a)

            // A missing ETA bound refuses arrival without any warning screen.
            if (etaStart == null) {
                writeLog(
                    "RouteFragment",
                    "ETA Start not found"
                )
                callback(false)
            } else if (etaEnd == null) {
                writeLog(
                    "RouteFragment",
                    "ETA End not found"
                )
                callback(false)
            } else {
                writeLog(
                    "RouteFragment",
                    "ETA Start: $etaStart, ETA End: $etaEnd"
                )

                // Wraps the caller's callback so the validation outcome is logged before it is
                // passed on.
                fun onEtaValidated(isValidated: Boolean) {
                    writeLog(
                        "RouteFragment",
                        "Is ETA lock bypassed via validation = $isValidated"
                    )
                    callback(isValidated)
                }

                //arrived early
                if (DateUtils.isNowBeforeDate(etaStart, this)) {
                    writeLog(
                        "RouteFragment",
                        "ETA Lock arrived early"
                    )

                    // Minutes between now and the window start, handed to showEtaWarning together
                    // with the words "too early".
                    val timeDiff = DateUtils.getTimeDifferenceFromToday(
                        etaStart,
                        inputFormat,
                        this
                    )

                    showEtaWarning(
                        destination,
                        "too early",
                        timeDiff,
                        ::onEtaValidated
                    )

                } else if (DateUtils.isNowAfterDate(etaEnd, this)) {
                    writeLog(
                        "RouteFragment",
                        "ETA Lock arrived late"
                    )

                    val timeDiff = DateUtils.getTimeDifferenceFromToday(
                        etaEnd,
                        inputFormat,
                        this
                    )

                    showEtaWarning(
                        destination,
                        "late",
                        timeDiff,
                        ::onEtaValidated
                    )


                } else callback(true)
            }
        } ?: kotlin.run {
            showToast(getString(R.string.destination_contact_not_found))
            callback(false)
        }
    }

    private fun Context.showEtaWarning(
        destination: DestinationEnt,
        message: String,
        timeDiff: Long,
        callback: (Boolean) -> Unit
    ) {
        // ETA lock validation is another base64 JSON boolean app setting; missing or unreadable
        // means false.
        var showEtaValidation = profile?.let { currentProfile ->
            StringUtils.base64DecodeString(
                currentProfile.appSettings?.items?.firstOrNull {
                    it.attribute == AppSettings.ENABLE_ETA_LOCK_VALIDATION.value
                }?.value
            )?.let { jsonString ->
                try {
                    Gson().fromJson(jsonString, Boolean::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        } == true

        // The positive button generates the ETA code. With validation enabled, it then opens
        // the validation screen. Without it, arrival is still refused.
        val etaLock = Ref.BooleanRef().apply { element = showEtaValidation }
        // etaLock starts equal to the validation setting and is passed by reference to
        // EtaWarningNextButton together with the callback.
        val nextButton = ButtonFragment(callback = EtaWarningNextButton(this@RouteFragment, this, showEtaValidation, etaLock, callback))


        // A lock button exists only when validation is enabled; a validated code allows arrival.
        val validationCallback = if (showEtaValidation)
            ButtonFragment(null, EtaLockButtonHandler(callback))
        else null

        // Nothing is shown when the route screen is not active, and then the callback is not
        // reached from here.
        if (isActive(R.id.routeFragment)) {
            val finalTimeDiff = abs(timeDiff)
            // The difference is made positive first: -15 shows "15 minutes"; -1 or 0 show "minute"
            // because only values above 1 are plural.
            val minuteUnit = if (finalTimeDiff > 1) "minutes" else "minute"
            val alertBody = String.format(
                getString(R.string.eta_warning_message),
                finalTimeDiff,
                minuteUnit,
                message
            )

            // The spoken text spells the number in words, so 15 is read as words rather than
            // digits.
            val speakMsg = String.format(
                getString(R.string.eta_warning_message_speak),
                NumberUtils.convertToWords(finalTimeDiff),
                minuteUnit,
                message
            )



            speakQueueAdd(speakMsg)

            // The warning screen reads its text and buttons from this static flag, so it must be
            // set before navigating.
            EtaWarningFragment.flag =
                ArrivalWarningFlag(
                    alertBody,
                    nextButton,
                    validationCallback
                )

            writeLog(
                "RouteFragment",
                "Show ETA Warning"
            )

            findNavController().navigate(R.id.etaWarningFragment)
        }
    }



    /**
     * Success is false when there is no destination, location or first order. The status id is
     * ARRIVED_PICKUP for a pickup status and ARRIVED_DELIVERY otherwise, falling back to 0 when
     * the profile lacks it.
     */
    internal fun createEtaCode(context: Context, isExecute: Boolean, etaLock: Boolean, success: (Boolean) -> Unit) {
        val serverType = ServerPreferences.getInstance(context).data?.type
        if (destination == null) {
            success(false)
            return
        }

        val location = loginPref.currentLocation
        if (location == null) {
            showToast(context.getString(R.string.current_location_not_found))
            return success(false)
        }

        val storeChainId = destination?.orders?.firstOrNull()?.id
        if (storeChainId == null) {
            showToast(context.getString(R.string.destination_orders_not_found))
            return success(false)
        }

        val item = profile?.orderStatusType?.items
        val statusType = if (forPickup.contains(destination?.orders?.firstOrNull()?.status?.code)) {
            item?.firstOrNull { it.code == OrderStatusType.ARRIVED_PICKUP.data.code }?.id
        } else {
            item?.firstOrNull { it.code == OrderStatusType.ARRIVED_DELIVERY.data.code }?.id
        } ?: 0

        val req = GenerateEtaErrorCodeReq(
            storeChainId,
            statusType,
            location.latitude,
            location.longitude,
            DateUtils.currentUtc(context)
        )

        // Executing sends now and reports the server result; queuing reports true once the request
        // has been enqueued.
        if (isExecute) {
            writeLog("RouteFragment", "ETA Lock Code Generate execute")
            GenerateEtaErrorCode.execute(context, req) {
                if (it.type == ApiResultType.OK) {
                    // Outside production, and only when etaLock is true, the returned code is
                    // shown to the driver in a long toast.
                    if (ServerType.PRODUCTION.data.type != serverType) {
                        if (etaLock) {
                            showToastLong(
                                it.data?.result?.let { code ->
                                    String.format(
                                        context.getString(R.string.validation_code_display),
                                        code
                                    )
                                } ?: context.getString(R.string.not_found)
                            )
                        }
                    }

                    success(true)
                } else {
                    showToast(it.errorMessage ?: context.getString(R.string.network_error))
                    success(false)
                }
            }
        } else {
            writeLog("RouteFragment", "ETA Lock Code Generate queued")
            writeLog("Cache Request", "GenerateEtaErrorCode $req")
            GenerateEtaErrorCode.enqueue(context, req) {
                success(true)
            }
        }
    }

    /**
     * Sets the shared destination, then branches on the first order: pickup stops mark arrival at
     * once, while delivery stops wait for cacheCheck and send immediately only when it reports
     * true.
     */
    internal fun laboratoryHandOff(
        context: Context,
        dest: DestinationEnt,
        showProximity: Boolean
    ) {
        destination = dest
        val isPickUpStop = forPickup.contains(destination?.orders?.firstOrNull()?.status?.code)
        writeLog("RouteFragment", "Arrive at handoff ${if (isPickUpStop) "pickup" else "delivery"} stop")
        // Blind counting is on only when the contact's PERFORM_BLIND_COUNT setting reads "true"; a
        // missing setting gives false.
        val arrivalBlindCount = destination?.contact?.settings?.firstOrNull {
            it.code == ContactSettingsEnum.PERFORM_BLIND_COUNT.value
        }?.value?.toLowerCase().equals("true")

        if (isPickUpStop) {
            if (showProximity) {
                setArrivedAndProximity(
                    setArrivedExecute = false,
                    setProximityExecute = false
                ) { _, _ ->
                    handOffPickUpRedirection(context)
                }
            } else {
                // Without the proximity warning the pickup is marked arrived right away.
                context.setArrived(true) {
                    handOffPickUpRedirection(context)
                }
            }
        } else {
            cacheCheck(true) { isExecute ->
                if (showProximity) {
                    // isExecute == true turns a null cache result into false.
                    setArrivedAndProximity(isExecute == true, isExecute == true) { _, _ ->
                        handOffDeliveryRedirection(arrivalBlindCount)
                    }
                } else {
                    context.setArrived(isExecute == true) {
                        handOffDeliveryRedirection(arrivalBlindCount)
                    }
                }
            }
        }
    }

    private fun handOffPickUpRedirection(context: Context) {
        Loader.hideLoading()
        // The stop id is read before the refresh, which replaces the shared destination with its
        // refreshed copy.
        val destinationId = destination?.id
        Loader.showLoading(context, getString(R.string.getting_orders))
        context.getStopsRefresh {
            Loader.hideLoading()
            // Only a successful refresh moves on to the handoff summary and then starts
            // HandOffPickUpVerifyLambda.
            if (it) {
                findNavController().navigate(R.id.lpHandOffSummaryFragment, bundleOf(Pair("destinationId", destinationId)))
                HandOffPickUpVerifyLambda(this, context).invoke()
            }
        }
    }

    /**
     * With blind counting, a valid BLIND_COUNT_LIMIT integer opens the quantities screen with that
     * limit; otherwise the update screen. Without blind counting the count is stored as correct
     * and the summary opens.
     */
    internal fun handOffDeliveryRedirection(blindCountFlag: Boolean) {
        if (blindCountFlag) {
            writeLog("RouteFragment", "Show Blind Count in Handoff Delivery")
            profile?.let {
                val limitAttr = AppSettings.BLIND_COUNT_LIMIT.value
                val limitAppSetting = it.appSettings?.items?.firstOrNull { detail ->
                    detail.attribute.equals(limitAttr)
                }?.value
                val limitSettingDecoded = StringUtils.base64DecodeString(limitAppSetting)
                val limit = try { Gson().fromJson(limitSettingDecoded, Int::class.javaObjectType) } catch (ex: Exception) { null}
                limit?.run {
                    findNavController().navigate(R.id.ldQuantitiesFragment, bundleOf(Pair("blindCount", limit)))
                    return
                }
            }
            findNavController().navigate(R.id.ldUpdateFragment)
        } else {
            getStopsPref.blindCountCorrect = true
            findNavController().navigate(R.id.lpHandOffSummaryFragment)
        }
    }

    private fun processArrive(context: Context, callback: () -> Unit) {
        val route = route
        // The profile is read locally, then ProcessArriveCallback continues with the route and the
        // callback; no route only toasts.
        if (route != null) {
            GetProfile.local(context, ProcessArriveCallback(this, context, route, callback))
        } else {
            showToast(context.getString(R.string.route_not_found))
        }
    }

    internal fun checkRouteIsToday(callback: () -> Unit) {
        val ldPattern = getString(R.string.load_date_y_m_d_pattern)
        val defaultPattern = getString(R.string.default_date_pattern_na_sss)

        // The load date is read in the route's mobile time zone, falling back to the device zone,
        // while now always uses the device zone.
        val zoneId = route?.mobileTimezone?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()
        val now = ZonedDateTime.now(ZoneId.systemDefault())
        val loadDate = route?.loadDate?.let {
            // Instant.parse accepts only ISO-8601 instants such as 2024-01-31T05:00:00Z; any other
            // form throws.
            Instant.parse(it).atZone(zoneId)
        }

        val isDayDifferent = if (loadDate != null) {
            val isWrong = !(now.month == loadDate.month && now.year == loadDate.year && now.dayOfYear == loadDate.dayOfYear)
            val today = now.toLocalDate()
            val loadDay = loadDate.toLocalDate()
            if (today < loadDay) { // route load date is after today
                getString(R.string.future)
            } else if (today > loadDay) { // route load date is before today
                // A route from the previous day still counts as today during the first two hours:
                // at 01:30 the shifted date equals the load day and no warning appears, at 02:30
                // the past warning does.
                if (now.minusHours(2).toLocalDate() != loadDay) {
                    getString(R.string.past)
                } else {
                    "today"
                }
            } else if (isWrong) {
                "today"
            } else {
                "today"
            }
        } else {
            "today"
        }

        val msg = String.format(
            getString(R.string.starting_time_route_please_confirm),
            isDayDifferent
        )
        // Only a future or past load date asks for confirmation; CheckRouteIsTodayClickListener
        // decides whether callback runs.
        if (isDayDifferent != "today") {
            Dialogs.showConfirmation(
                requireContext(),
                getString(R.string.warning),
                msg,
                positiveButton = getString(R.string.confirm).toUpperCase(),
                negativeButton = getString(R.string.cancel).toUpperCase(),
                listener = CheckRouteIsTodayClickListener(callback)
            )
        } else {
            callback()
        }
    }

    internal fun startRoute(context: Context, callback: () -> Unit) {
        // The day check runs first; StartRouteAction is built with this fragment, the context and
        // the callback.
        checkRouteIsToday(StartRouteAction(this, context, callback))
    }




    /**
     * locationFound makes the callback below handle a single non-empty fix.
     */
    private var locationFound = false
    /**
     * When set, the next fix is first screened for mock locations.
     */
    private var checkLocationMockStatus = false
    private var checkScheduledPickups = false


    @Suppress("RunWhenOnNonLooperThread")
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            if (!locationFound) {
                locationResult?.locations?.let {
                    if (it.isNotEmpty()) {
                        locationFound = true

                        if (checkLocationMockStatus) {
                            val isMockLocation = checkMockLocation(it)
                            if (isMockLocation) {
                                checkLocationMockStatus = false
                                return
                            }
                        }

                        val route = RouteFragment.route
                        val destination = RouteFragment.destination
                        val profile = RouteFragment.profile
                        if (destination == null || route == null || profile == null) {
                            if (isVisible) {
                                continueDestinationProcess(true)
                            }
                            checkLocationMockStatus = false
                            return
                        }

                        // The first fix of the result is measured against the stops.
                        val currentLocation = locationResult?.locations?.firstOrNull() ?: it.first()
                        // When the route's start point is the current destination and the fix is
                        // in its range, the fix is kept in DestinationStatic.currentLocation;
                        // otherwise the route's own stop check decides.
                        val loc = if(route.startPoint?.isDestinationNearby(currentLocation, destination) == true) {
                            DestinationStatic.currentLocation = currentLocation
                            true
                        } else {
                            route.isDestinationNearby(currentLocation, destination)
                        }
                        // The arrival flow continues only while the fragment is visible.
                        if (isVisible) {
                            continueDestinationProcess(loc)
                        }
                    }
                } ?: continueDestinationProcess(true)

                checkLocationMockStatus = false
            }
        }
    }

    // The start point counts as nearby when it is the destination and the fix lies within its radius.
    private fun DestinationEnt.isDestinationNearby(location: Location, destination: DestinationEnt): Boolean =
        id == destination.id && route?.isDestinationNearby(location, this) == true

    // A stop of the route is nearby when the fix lies within its address's maxDistance.
    private fun RouteEnt.isDestinationNearby(location: Location, destination: DestinationEnt): Boolean =
        destinations.any { it.id == destination.id } && destination.contact?.address?.let { address ->
            address.geocode?.let { Formulas.distance(Geocode(location.latitude, location.longitude), it) <= address.maxDistance }
        } == true

    /**
     * Goes on with the arrival at the current destination once its distance is known; away from it,
     * the proximity warning comes first.
     */
    private fun continueDestinationProcess(isNearby: Boolean) {
        // Location updates are removed first so later fixes cannot start a second arrival.
        // Delivery statuses choose laboratory or standard delivery by edition, the edition_antech
        // edition otherwise takes laboratory pickup, and the rest get standard pickup;
        // showProximity is the inverse of nearness.
        removeLocationCallback()
        val destination = destination ?: return
        context?.apply {
            val isAntech = profile?.edition == getString(R.string.edition_antech)
            when {
                forDelivery.contains(destination.orders.firstOrNull()?.status?.code) ->
                    if (isAntech) laboratoryDeliveryProcess(!isNearby) else standardDeliveryProcess(!isNearby)
                isAntech -> laboratoryPickupProcess(!isNearby)
                else -> standardPickupProcess(destination)
            }
        }
    }

    /**
     * Created on first use, which needs an attached activity because of requireActivity.
     */
    private val locationClient by lazy { LocationServices.getFusedLocationProviderClient(requireActivity()) }

    private fun removeLocationCallback() {
        // Any failure, including creating the client while detached, is only logged.
        try {
            locationClient.removeLocationUpdates(locationCallback)
        } catch (exception: Exception) {
            writeLog(
                this::class.java.simpleName,
                "Remove Location Callback Exception: " + exception.message
            )
        }
    }

    @Suppress("DEPRECATION")
    private fun checkMockLocation(locations: List<Location>): Boolean {
        for (location: Location in locations) {
            if (!location.isFromMockProvider) {
                continue
            }

            context?.packageManager?.getInstalledPackages(
                PackageManager.GET_PERMISSIONS
            )?.forEach {
                it?.requestedPermissions?.let { permissions ->
                    if (permissions.contains(Manifest.permission.ACCESS_MOCK_LOCATION)) {
                        if(BuildConfig.DEBUG) {
                            showToastLong(it.packageName)
                        }
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Arrive at Start Point
     */
    internal fun Context.arriveAtStartPoint(callback:()->Unit) {
        route?.startPoint?.let {
            // Marks the start point arrived without the delivery check; a route without a start
            // point runs the callback directly.
            setArrivedDestination(it.id, false, ArriveAtStartPointAction(callback))
        } ?: run {
            writeLog("RouteFragment", "No Start Point")
            callback()
        }
    }

    /**
     * Set process for standard pickup
     */
    internal fun Context.standardPickupProcess(destination: DestinationEnt) {

        // Shows the loader, then refreshes stops through the fragment's context;
        // StandardPickupCallback receives the fragment and the stop.
        Loader.showLoading(this, getString(R.string.getting_orders))
        this@RouteFragment.context?.let {
            // Check for new orders

            it.getStopsRefresh(StandardPickupCallback(this@RouteFragment, destination))
        }
    }

    /**
     * The screen current when an arrival is processed, and its id: the route screen, or the ETA
     * screens after a code.
     */
    internal fun currentScreen(): Pair<Fragment, Int> = (parentFragmentManager.primaryNavigationFragment ?: this) to
            (findNavController().currentDestination?.id ?: R.id.routeFragment)

    /**
     * Set process for standard delivery
     */
    internal fun Context.standardDeliveryProcess(showProximity: Boolean) {
        if (showProximity) {
            setArrivedAndProximity(false, false) { fragment, destinationId ->
                standardDeliveryRedirection(fragment, destinationId)
            }
        } else {
            // Screen and id are captured before the asynchronous arrival so the redirection can
            // confirm the driver is still there.
            val (screen, screenId) = currentScreen()
            setArrived(false) {
                if (it) {
                    standardDeliveryRedirection(screen, screenId)
                }
            }
        }
    }

    /**
     * Redirection of fragment after standardDeliveryProcess
     */
    private fun standardDeliveryRedirection(fragment: Fragment, currentDestinationId: Int) {
        // Navigates only when the captured screen is still added and active.
        if (fragment.isAdded && isActive(currentDestinationId)) {
            var desId = R.id.sdScannerFragment

            val destinationNote = destination?.note
            // Check if destination note exists
            val noteExists =
                destinationNote != null && destinationNote.isNotBlank()

            // Checks if one of the orders have a driver note and visible to driver
            val orderNote = destination?.orders?.firstOrNull {it.note?.content != ""}
            val driverNote = orderNote?.notesVisibleToDriver == true


            // The note screen needs an order note visible to the driver: a destination note alone,
            // such as a gate code with no visible order note, still goes to the scanner.
            if ((noteExists || orderNote != null) && driverNote) {
                desId = R.id.sdOrderNoteFragment
            }

            fragment.findNavController().navigate(desId)
        }
    }

    /**
     * Set process for laboratory delivery
     */
    internal fun Context.laboratoryDeliveryProcess(showProximity: Boolean) {
        // Needs a profile and a route, and refuses while the route still has pickups; otherwise it
        // waits for cached requests before redirecting, whatever cacheCheck reports.
        val profile = RouteFragment.profile

        // Check if profile is available and also if route has a pickup
        if(profile == null) {
            showToast(getString(R.string.profile_not_found))
        } else {
            val route = RouteFragment.route
            if(route == null) {
                showToast(getString(R.string.route_not_found))
            } else if (route.hasPickup()) {
                showToast(getString(R.string.please_finish_all_package))
            } else {
                cacheCheck(true) {
                    laboratoryDeliveryRedirectionStart(showProximity)
                }
            }
        }
    }

    /**
     * Redirect driver fragment after cache check
     */
    private fun laboratoryDeliveryRedirectionStart(showProximity: Boolean) {
        // The proximity path hands both execute flags as false and redirects from the screen the
        // warning returns.
        if (showProximity) {
            setArrivedAndProximity(false, false) { fragment, destinationId ->
                laboratoryDeliveryRedirection(fragment, destinationId)
            }
        } else {
            val (screen, screenId) = currentScreen()
            requireContext().setArrived(false) {
                if (it) {
                    laboratoryDeliveryRedirection(screen, screenId)
                }
            }
        }
    }

    /**
     * Redirection of fragment after laboratoryDeliveryProcess
     */
    internal fun laboratoryDeliveryRedirection(fragment: Fragment, currentDestinationId: Int) {
        fragment.context?.let {
            // Laboratory arrival is recorded through the captured fragment's context before the
            // ETA checks.
            SetStatusForOrders.setLaboratoryArrived(it)
        }

        val context = context ?: return
        // A missing etaEnd toasts and stops the flow here.
        val etaEnd = destination?.etaEnd ?: return showToast(getString(R.string.eta_end_not_found))

        // newer routes have to pattern in etaEnd
        val iso8601Pattern = context.getString(R.string.default_date_pattern_na_sss)
        val newerETAEndMilli = DateUtils.changeToMilliseconds(etaEnd, iso8601Pattern)?: 0L

        // AM and CL routes whose etaEnd falls on today skip the previous-day warning; an
        // unparsable etaEnd becomes 0, which is never today.
        val isLastDayServicePrevious = getStopsPref.routeType in listOf("AM", "CL") && android.text.format.DateUtils.isToday(newerETAEndMilli)

        // Convert to local time from Json string
        val etaEndDifferenceMinutes = DateUtils.getTimeDifferenceFromToday(etaEnd, iso8601Pattern, context)
        // etaEnd 13 hours ago gives -780 minutes, so the warning shows unless the AM/CL exception
        // applies; 11 hours ago gives -660 and goes straight on.
        val dayBefore = etaEndDifferenceMinutes <= -720  // 12 hours or more
        if (dayBefore && !isLastDayServicePrevious) {
            // YES is passed as the negative button and NO as the positive; either button continues
            // to the next screen, and the log records which was pressed.
            Dialogs.showConfirmation(
                context,
                getString(R.string.warning),
                getString(R.string.deliver_orevious_day),
                negativeButton = getString(R.string.yes).uppercase(Locale.getDefault()),
                positiveButton = getString(R.string.no).uppercase(Locale.getDefault()),
                listener = { _, button ->
                    writeLog(
                        "RouteFragment",
                        "Driver ${if (button == DialogInterface.BUTTON_POSITIVE) "has" else "has not"} acknowledged route delivery is from previous day"
                    )
                    laboratoryDeliveryNextFragment(fragment, currentDestinationId)
                }
            )
        } else {
            laboratoryDeliveryNextFragment(fragment, currentDestinationId)
        }
    }

    private fun laboratoryDeliveryNextFragment(fragment: Fragment, currentDestinationId: Int) {
        // Navigates only when the captured screen is still added and active; a valid
        // BLIND_COUNT_LIMIT integer opens quantities, anything else the update screen.
        if (fragment.isAdded && isActive(currentDestinationId)) {

            val profile = profile
            val desId = R.id.ldUpdateFragment
            val blindCountLimitAppSet =
                profile?.appSettings?.items?.find { it.attribute == AppSettings.BLIND_COUNT_LIMIT.value }
            val blindCount = StringUtils.base64DecodeString(blindCountLimitAppSet?.value)
                ?.let {
                    return@let try {
                        Gson().fromJson(it, Int::class.javaObjectType)
                    } catch (e: Exception) {
                        null
                    }
                }
            if (blindCount != null) {
                fragment.findNavController().navigate(R.id.ldQuantitiesFragment, bundleOf("blindCount" to blindCount))
            } else{
                fragment.findNavController().navigate(desId)
            }
        }
    }

    /**
     * Set process for laboratory pickup
     */
    internal fun Context.laboratoryPickupProcess(showProximity: Boolean) {
        // Same branching as standardDeliveryProcess: the proximity warning when far, otherwise an
        // enqueued arrival followed by redirection from the captured screen.
        if (showProximity) {
            setArrivedAndProximity(false, false) { fragment, destinationId ->
                laboratoryPickupRedirection(fragment, destinationId)
            }
        } else {
            val (screen, screenId) = currentScreen()
            setArrived(false) {
                if (it) {
                    laboratoryPickupRedirection(screen, screenId)
                }
            }
        }
    }

    /**
     * Redirection of fragment after laboratoryPickupProcess
     */
    private fun laboratoryPickupRedirection(fragment: Fragment, currentDestinationId: Int) {
        val context = context ?: return
        val etaEnd = destination?.etaEnd ?: return showToast(getString(R.string.eta_end_not_found))

        // This condition is to allow older routes without time zone
        if (route?.timezone == null) {
            // A route without a timezone goes straight on with no previous-day check.
            laboratoryPickupNextFragment(fragment, currentDestinationId)
            return
        }
        // older routes have to pattern in etaEnd
        val oldETAPattern = context.getString(R.string.default_date_pattern_na_a)
        val iso8601Pattern = context.getString(R.string.default_date_pattern_na_sss)
        // etaEnd is tried with the older pattern, then ISO-8601, and becomes 0 when neither
        // parses.
        val olderETAEndMilli =
            DateUtils.changeToMilliseconds(etaEnd, oldETAPattern)
                ?: DateUtils.changeToMilliseconds(etaEnd, iso8601Pattern)
                ?: 0L

        val isLastDayServicePrevious = getStopsPref.routeType in listOf("AM", "CL") && android.text.format.DateUtils.isToday(olderETAEndMilli)

        // Convert to local time from Json string
        val etaEndDifferenceMinutes = DateUtils.getTimeDifferenceFromToday(etaEnd, oldETAPattern, context)
        val dayBefore = etaEndDifferenceMinutes <= -720  // 12 hours or more
        // Either dialog button continues to the next fragment.
        if (dayBefore && !isLastDayServicePrevious) {
            Dialogs.showConfirmation(
                context,
                getString(R.string.warning),
                getString(R.string.acknowledge_pickup_previous_day),
                negativeButton = getString(R.string.yes).uppercase(Locale.getDefault()),
                positiveButton = getString(R.string.no).uppercase(Locale.getDefault()),
                listener = { dialog, button ->
                    laboratoryPickupNextFragment(fragment, currentDestinationId)
                }
            )
        } else {
            laboratoryPickupNextFragment(fragment, currentDestinationId)
        }
    }

    internal fun laboratoryPickupNextFragment(fragment: Fragment, currentDestinationId: Int) {
        // The stop is captured before the refresh; the company name, falling back to "Example
        // Lab", is passed on as the tenant argument.
        val destination = RouteFragment.destination ?: return showToast(getString(R.string.destination_details_not_found))
        context?.let {
            val labInfoPref = CompanyPreferences.getInstance(it)
            val labName = labInfoPref.companyName ?: "Example Lab"
            Loader.showLoading(it, getString(R.string.getting_clinic_notes))
            it.getStopsRefresh { success ->
                laboratoryPickupNext(success, labName, fragment, currentDestinationId, destination)
            }
        }
    }

    // After the refresh, a stop with a clinic note starts at the clinic screen, any other at the location screen.
    private fun laboratoryPickupNext(success: Boolean, labName: String, fragment: Fragment, currentDestinationId: Int, destination: DestinationEnt) {
        // The loader is hidden on every outcome; navigation needs a successful refresh and the
        // captured screen still active.
        Loader.hideLoading()
        if (success && fragment.isAdded && isActive(currentDestinationId)) {
            val desId = if (destination.note.isNullOrBlank()) R.id.lpLocationFragment else R.id.lpClinicFragment
            fragment.findNavController().navigate(desId, bundleOf("tenant" to labName))
        }
    }


    // -------------------------------------------------------------------------------------------------------

    private fun setArrivedAndProximity(
            setArrivedExecute: Boolean,
            setProximityExecute: Boolean,
            callback: (Fragment, Int) -> Unit) {

        // Proximity lock is stored as a base64 encoded JSON boolean in the profile's app settings
        val proximityLock = profile?.let { profile ->
            val attribute = AppSettings.PROXIMITY_LOCK.value
            val value = profile.appSettings?.items?.firstOrNull { it.attribute == attribute }?.value
            StringUtils.base64DecodeString(value)?.let { decoded ->
                try {
                    Gson().fromJson(decoded, Boolean::class.javaObjectType)
                } catch (e: Exception) {
                    null
                }
            }
        } == true

        // A proximity lock forces the proximity code to be executed; it is passed with the arrival
        // flag to NextButtonHandler.
        val checklistProximityExecute = setProximityExecute || proximityLock

        val nextButton = ButtonFragment(callback = NextButtonHandler(this, callback, checklistProximityExecute, setArrivedExecute, proximityLock))

        // The lock button exists only when the proximity lock setting is on.
        val lockButton = if (proximityLock) {
            ButtonFragment(null, LockButtonHandler(callback))
        } else null

        // The warning appears only from the route screen or the ETA screens; elsewhere nothing is
        // shown and callback is not reached.
        if (isActive(R.id.routeFragment)
                || isActive(R.id.etaValidationFragment)
                || isActive(R.id.etaWarningFragment)) {

            val message = getString(R.string.destination_proximity_message_laboratory)
            speakQueueAdd(message)
            // The warning screen reads its text and buttons from this static flag, so it is set
            // before navigating.
            ProximityWarningFragment.flag = ArrivalWarningFlag(message, nextButton, lockButton)
            findNavController().navigate(R.id.proximityWarningFragment)
        }
    }

    /**
     * Requires a destination, a stored location and a first order; each missing piece toasts and
     * reports false, except a missing destination, which reports false silently.
     */
    internal fun Context.setProximity(
            isExecute: Boolean,
            proximityLock: Boolean,
            success: (Boolean) -> Unit) {

        val serverType = ServerPreferences.getInstance(this).data?.type

        destination?.also { destination ->

            loginPref.currentLocation?.also { currentLocation ->

                destination.orders.firstOrNull()?.also { order ->

                    val request = GenerateProximityCodeReq(order.id, currentLocation,
                            DateUtils.currentUtc(this))

                    if (isExecute) {
                        GenerateProximityCode.execute(this, request) { result: ApiResult<ApiResponse<String>> ->

                            if (result.type == ApiResultType.OK) {
                                // Outside production the validation code is shown to the driver
                                if (serverType != ServerType.PRODUCTION.data.type && proximityLock) {
                                    showToastLong(result.data?.result?.let {
                                        getString(R.string.validation_code_display).format(it)
                                    } ?: getString(R.string.not_found))
                                }
                                success(true)
                            } else {
                                showToast(result.errorMessage ?: getString(R.string.network_error))
                                success(false)
                            }
                        }
                    } else {
                        // Queued requests report success at once, before anything reaches the
                        // server.
                        GenerateProximityCode.enqueue(this, request)
                        success(true)
                    }
                    return

                } ?: run {

                    //Destination Orders not Found
                    showToast(getString(R.string.destination_orders_not_found))
                    success(false)
                    return
                }
            } ?: run {

                //Current Location not Found
                showToast(getString(R.string.current_location_not_found))
                success(false)
                return
            }
        }
        success(false)
    }

    /**
     * Builds in-transit and arrived status requests for every order of the shared destination from
     * the profile's status types; either one missing toasts and reports false.
     */
    internal fun Context?.setArrived(
            isExecute: Boolean,
            success: (Boolean) -> Unit) {

        destination?.also { destination ->

            val isDeliveryCode = profile?.edition == this@RouteFragment.getString(R.string.edition_antech)
                    || RouteFragment.destination?.orders?.firstOrNull()?.status?.code in forDelivery

            val inTransitRequest = setStatusForOrders(destination.orders.map { it.id },
                    profile?.orderStatusType?.items ?: emptyList(), destination.setStatusInTransit())

            if (inTransitRequest == null) {
                showToast(this@RouteFragment.getString(R.string.order_status_type_not_found))
                success(false)
                return
            }

            val arrivedRequest = setStatusForOrders(destination.orders.map { it.id },
                    profile?.orderStatusType?.items ?: emptyList(), destination.setStatusArrived())

            if (arrivedRequest == null) {
                showToast(this@RouteFragment.getString(R.string.order_status_type_not_found))
                success(false)
                return
            }

            // Delivery stops, and every edition_antech stop, queue the in-transit status before
            // the arrived status; a null context ends here without calling success.
            if (isDeliveryCode) {
                SetStatusForOrders.enqueue(this ?: return, listOf(inTransitRequest))
            }
            this?.also { context ->
                SetStatusForOrders.enqueue(context, listOf(arrivedRequest))
                success(true)
            }
            return
        }
        showToast(this@RouteFragment.getString(R.string.destination_details_not_found))
        success(false)
    }

    /**
     * With checkDelivery, remaining deliveries block arrival with a toast and the callback is not
     * called; otherwise ArrivedDestinationCallback continues after the cache check.
     */
    internal fun Context.setArrivedDestination(
            destinationId: Int,
            checkDelivery: Boolean = true,
            callback: () -> Unit) {

        route?.also { route ->

            if (checkDelivery && route.hasDelivery()) {
                showToast(getString(R.string.please_finish_delivery_first))
                return
            }

            // Once the cache has drained, the arrival is sent to the server.
            cacheCheck(true, ArrivedDestinationCallback(this@RouteFragment, route, destinationId, callback))
            return
        }
        showToast(getString(R.string.route_details_not_found))
    }

    private fun Context.getStopsRefresh(success: (Boolean) -> Unit) {
        // On OK the response becomes a RouteEnt, and the lambda returns without reporting when the
        // fragment has lost its context; the route type code is stored even when it is null.
        GetStops.execute(this) { result: ApiResult<ApiResponse<GetStopsRes>> ->

            if (result.type == ApiResultType.OK) {

                val value = result.data?.result?.let { response ->
                    response.toRouteEnt(this@RouteFragment.context ?: return@execute)
                }

                getStopsPref.routeType = value?.routeType?.routeTypeCode

                if (value != null) {
                    setStopsLocal(value, success)
                } else {
                    // An unreadable response clears the stop list and reports false.
                    view?.findViewById<ExpandableListView>(R.id.routeList)?.setAdapter(null as ExpandableTwoButtons?)
                    showToast(getString(R.string.data_format_error))
                    success(false)
                }
            } else {
                showToast(result.errorMessage ?: getString(R.string.network_error))
                success(false)
            }
        }
    }

    private fun Context?.setStopsLocal(value: RouteEnt, success: (Boolean) -> Unit) {
        if (this != null) {
            // After the route is saved locally, the shared destination is replaced by its
            // refreshed copy with packages applied; a stop no longer in the route toasts
            // order_not_found and reports false.
            GetStops.setLocal(this, value) {
                val addressValue = destination?.let { destination ->
                    value.destinations.firstOrNull { it.compare(destination) }
                }
                if (addressValue != null) {
                    destination = addressValue.updateOrderPackages(packages)
                    success(true)
                } else {
                    showToast(this@setStopsLocal.getString(R.string.order_not_found))
                    success(false)
                }
            }
            return
        }
        success(false)
    }


    private fun Context.getVehicleChecklist(values: (List<VehicleChecklistEnt>) -> Unit) {
        // On error the locally stored checklist is reported instead.
        GetChecklist.execute(this, GetVehicleChecklistResultLambda(this@RouteFragment, values))
    }

    // A "not clocked in" error is treated as a successful clock-out.
    private fun Context.clockOut(success: ((match: Boolean) -> Unit)?) {
        // Clocks out at the current UTC time and device zone; results arriving after the fragment
        // is detached are dropped without calling success.
        ClockReq(DateUtils.currentUtc(this), DateUtils.getTimeZoneId()).also {
            ClockOut.execute(this, it, { resultClockOut ->
                context?.let { context ->
                    when {
                        resultClockOut.type == ApiResultType.OK -> {
                            success?.invoke(true)
                        }
                        // Matching compares with the localized message text, so the server must
                        // send exactly that string.
                        resultClockOut.errorMessage == context.getString(R.string.time_sheet_error_you_are_not_clocked_in) -> {
                            success?.invoke(true)
                        }
                        else -> {
                            showToast(resultClockOut.errorMessage?:context.getString(R.string.network_error))
                            success?.invoke(false)
                        }
                    }
                }
            })
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("RouteFragment","Request Code: " + requestCode + " Permissions: " + permissions +" Result: "+grantResults)

        // Only for request code 101, and only when its first result is granted, does the ETA loop
        // start again.
        if (requestCode == 101) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                routeEtaHandler.post(routeEtaRunnable)
            }
        }
    }
}
