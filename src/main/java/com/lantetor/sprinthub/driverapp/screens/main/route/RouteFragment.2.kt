package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockIn
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.SetStartTime
import com.lantetor.sprinthub.driverapp.models.enum_.ContactSettingsEnum
import com.lantetor.sprinthub.driverapp.models.enum_.NetworkStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.VoiceNotificationType
import com.lantetor.sprinthub.driverapp.models.enum_.getForPickup
import com.lantetor.sprinthub.driverapp.models.local.NetworkStatusEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteToDestinations
import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader

class RouteFragment : BaseFragment() {

    /**
     * Profile, route and text-to-speech settings live in the companion, so they are shared by
     * every RouteFragment instance and outlive any single one.
     */
    companion object {
        private var profile: ProfileEnt? = null
        private var route: RouteEnt? = null
        private var textToSpeech: ArrayList<TextToSpeechSettingsEnt> = ArrayList()
    }

    private var getNetworkObserver: LiveData<NetworkStatusEnt>? = null
    private var getStopsObserver: LiveData<RouteToDestinations>? = null

    private fun showChangeRoute(context: Context) {
        activity?.let {
            updateRouteName(it)
        }
        val list: ExpandableListView? = view?.findViewById(R.id.routeList)
        // Clearing the adapter empties the list before a no-route view is shown over it.
        list?.setAdapter(null as ExpandableListAdapter?)
        // The Antech edition gets the lab no-route view or the route-not-found dialog plus auto
        // log-off; every other edition only gets the standard no-route text.
        if (RouteFragment.profile?.getEdition() == context.getString(R.string.edition_antech)) {
            // If stops are retrieved today, show noRouteLaboratory view
            if (DateUtils.isToday(getStopsPref.getStopsTimeMillis)) {
                // view!! throws if the fragment has no view yet; the standard branch uses safe
                // calls instead.
                view!!.findViewById<View>(R.id.routeListNoRouteLaboratory).visibility =
                    View.VISIBLE
            }
            else { // Else it's an old no route state and route not found dialog must appear
                view!!.findViewById<TextView>(R.id.noRoute).visibility = View.VISIBLE
                Dialogs.showConfirmation(
                    context,
                    title = context.getString(R.string.info),
                    message = context.getString(R.string.route_not_found_message),
                    positiveButtonString = context.getString(R.string.MA_dialog_pos),
                    negativeButtonString = context.getString(R.string.MA_dialog_neg),
                    onClick = DialogInterface.OnClickListener { _, i ->
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            findNavController().navigate(R.id.selectRouteFragment)
                        }
                    }
                )
            }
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

    private fun autoLogOff() {
        // Zero means no no-route time is recorded yet; only the first call stamps it, so later
        // calls keep the original time.
        if (getStopsPref.noRouteTimeMillis == 0L) {
            getStopsPref.noRouteTimeMillis = System.currentTimeMillis()
        }
        // Clock-out only runs for a clocked-in profile; the auto log-off prompt is shown either
        // way.
        if (RouteFragment.profile?.isClockedIn() == true) {
            context?.let { clockOut(it) }
        }
        (activity as? MainActivity)?.showAutoLogOff()
    }

    private fun getStops(activity: FragmentActivity, message: String? = null) {
        writeLog.invoke("RouteFragment", "Getting stops")
        // The loader is shown here but never hidden in this method; the GetStops callback only
        // calls setStops or showToast.
        Loader.showLoading(activity, message ?: activity.getString(R.string.getting_route))
        GetStops.execute(activity.applicationContext) { result ->
            // Refresh the stops once the route is loaded, otherwise report the error
            if (result.type == ApiResultType.OK) {
                setStops()
            }
            else {
                showToast(result.errorMessage ?: activity.getString(R.string.network_error))
            }
        }
    }

    private fun setNetwork() {
        getNetworkObserver = driverView?.getNetwork()
        // Bound to the fragment as lifecycle owner, so updates stop once it is destroyed.
        getNetworkObserver?.observe(this, Observer<NetworkStatusEnt> {
            if (it != null) {
                activity?.let { it1 -> networkView(it1, it.status) }
            }
        })
    }

    private fun networkView(activity: FragmentActivity, status: String) {
        // Any status other than ON_AVAILABLE shows the network banner; an unknown code falls
        // through to the offline-mode text.
        if (status != NetworkStatusType.ON_AVAILABLE.getData().code) {
            activity.findViewById<View?>(R.id.routeNetworkStatus)?.visibility =
                View.VISIBLE
            // currentStatus is computed but the titles below come from the raw status string.
            val currentStatus = NetworkStatusType.values().find {
                it.getData().code == status
            }?.getData()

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

    private fun setStops() {
        // Each call registers a new observer on the LiveData returned at that moment, so repeated
        // setStops calls add more observers.
        getStopsObserver = driverView?.getStops()
        getStopsObserver?.observe(this, Observer<RouteToDestinations> {
            checkDeparture()
            checkPickupCompleted()
        })
    }

    private fun checkDeparture() {
        activity?.let {
            // The departure tab shows only when the route has neither a departure nor a
            // destination whose STOP_TYPE setting is "startpoint" (case-insensitive).
            val departure = route?.departure
            val startPoint = route?.destinations?.find {
                it.contact?.settings?.find { it.code == ContactSettingsEnum.STOP_TYPE.value }?.value?.toLowerCase() == "startpoint"
            }
            it.findViewById<View?>(R.id.routeDepartureTab)?.visibility =
                if (startPoint == null && departure == null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Announces pickup completion once per route: any order still in a pickup status, or the flag
     * already set, returns early.
     */
    private fun checkPickupCompleted() {
        context?.let { context ->
            if (RouteFragment.profile?.getEdition() == context.getString(R.string.edition_antech)) {
                route?.let { route ->
                    // If there are orders for pickup then pickup is not completed
                    if (route.destinations.any {
                            it.orders.any { getForPickup().contains(it.status.code) }
                        }) {
                        return
                    }
                    if (route.isPickupCompleted) {
                        return
                    }
                    // The flag is set and saved before the speech text is built, so a missing
                    // template or contact still marks the route done without speaking.
                    route.isPickupCompleted = true
                    getStopsPref.setLastRoutePickupCompleted(route.id)
                    val content = VoiceNotificationType.PICKUP_COMPLETED.getData()
                        .getDynamicContent(RouteFragment.textToSpeech)

                    // Any missing piece ends the announcement silently; return@let leaves only the
                    // route block.
                    content ?: return@let
                    val dd = route.deliveryDestination() ?: return@let
                    val contact = dd.contact ?: return@let

                    // With str_comma_str joining two parts, a contact titled "Lab A" at "1 Main
                    // St" fills the placeholder with both values.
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

    private fun processChecklist(context: Context) {
        // Without a profile neither clock-in nor departure can be built, so nothing is sent.
        val profile = RouteFragment.profile
        if (profile == null) {
            showToast(context.getString(R.string.profile_not_found))
            return
        }
        val clockIn = profile.sendClockIn(context)
        // A null route or null departure request stops the flow before any checklist or network
        // call.
        val departureTime = route?.sendDeparture(context, profile.vehicle?.id)

        if (departureTime != null) {
            writeLog.invoke("RouteFragment", "Sending departure time : $departureTime")
            // The empty callback means the final success is not acted on here.
            checkChecklist(departureTime, clockIn) { }
        }
        else {
            showToast(context.getString(R.string.route_details_not_found))
        }
    }

    /**
     * Order is fixed: vehicle checklist first, then clock-in when a request is given, then the
     * start time; each step runs only after the previous one finishes.
     */
    private fun checkChecklist(
        setStartTime: SetStartTimeReq,
        clockIn: ClockReq? = null,
        callback: (Boolean) -> Unit
    ) {
        context ?.let { context ->
            Loader.showLoading(context, context.getString(R.string.getting_vehicle_checklist))

            getVehicleChecklist(context) {
                // Clock in first when needed, then send the start time
                if (clockIn != null) {
                    // The start time is sent only after a successful clock-in; a failed clock-in
                    // shows a toast and stops the chain.
                    executeDriverClockIn(context, clockIn) {
                        executeSetStartTime(context, setStartTime, callback)
                    }
                }
                else {
                    executeSetStartTime(context, setStartTime, callback)
                }
            }
        }
    }

    private fun executeDriverClockIn(context: Context, clockIn: ClockReq, callback: (Boolean) -> Unit) {
        // The callback runs only on OK; on failure it is never called with false, so callers
        // cannot tell a failure from a pending call.
        ClockIn.execute(context, clockIn, object : ((ApiResult<Any?>) -> Unit)  {
            override fun invoke(apiResult: ApiResult<Any?>) {

                if (apiResult.type == ApiResultType.OK) {
                    callback.invoke(true)
                }
                else {
                    showToast(apiResult.errorMessage ?: (context.getString(R.string.network_error) + " " + context.getString(R.string.try_again)))
                }
            }
        })
    }

    private fun executeSetStartTime(context: Context, setStartTime: SetStartTimeReq, callback: (Boolean) -> Unit) {
        // On failure only a toast is shown; callback is never invoked with false.
        SetStartTime.execute(context, setStartTime) { result ->
            if (result.type == ApiResultType.OK) {
                callback.invoke(true)
            }
            else {
                showToast(result.errorMessage ?: (context.getString(R.string.network_error) + " " + context.getString(R.string.try_again)))
            }
        }
    }
}
