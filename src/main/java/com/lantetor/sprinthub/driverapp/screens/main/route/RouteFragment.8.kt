package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.widget.ExpandableListView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.GenerateProximityCode
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle.GetChecklist
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.models.enum_.forDelivery
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.request.GenerateProximityCodeReq
import com.lantetor.sprinthub.driverapp.models.response.GetStopsRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.ArrivalWarningFlag
import com.lantetor.sprinthub.driverapp.models.shared.ButtonFragment
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableTwoButtons

class RouteFragment : BaseFragment() {

    private var list: ExpandableTwoButtons? = null

    companion object {

        var destination: DestinationEnt? = null

        private var profile: ProfileEnt? = null
        private var route: RouteEnt? = null

    }

    // -------------------------------------------------------------------------------------------------------

    private fun setArrivedAndProximity(
            setArrivedExecute: Boolean,
            setProximityExecute: Boolean,
            callback: (Fragment?, Int) -> Unit) {

        // Proximity lock is stored as a base64 encoded JSON boolean in the profile's app settings
        val proximityLock = profile?.let { profile ->
            val attribute = AppSettings.PROXIMITY_LOCK.value
            val value = profile.appSettings?.items?.firstOrNull { it.attribute == attribute }?.value
            StringUtils.base64DecodeString(value)?.let { decoded ->
                try {
                    // Boolean::class.javaObjectType lets Gson yield a nullable Boolean; a
                    // malformed payload is caught and treated as no lock, so only an explicit true
                    // enables the lock.
                    Gson().fromJson(decoded, Boolean::class.javaObjectType)
                } catch (e: Exception) {
                    null
                }
            }
        } == true

        // A configured proximity lock forces the synchronous proximity call even when the caller
        // asked only to enqueue it.
        val checklistProximityExecute = setProximityExecute || proximityLock

        val nextButton = ButtonFragment { fragment, _, which ->
            val context = context ?: return@ButtonFragment
            // Arrival is only recorded after the proximity code succeeds; a failed proximity step
            // leaves the orders untouched and never calls the callback.
            context.setProximity(checklistProximityExecute, proximityLock) { proximitySet ->
                if (proximitySet) {
                    context.setArrived(setArrivedExecute) { arrived ->
                        if (arrived) callback(fragment, which)
                    }
                }
            }
        }

        // With the lock on, the warning gets a second button that skips both the proximity and
        // arrival requests and invokes the callback directly.
        val lockButton = if (proximityLock) {
            ButtonFragment(null) { fragment, _, which -> callback(fragment, which) }
        } else null

        // Navigation happens only from these three screens; from anywhere else the warning is
        // never shown and the callback never fires.
        if (isActive(R.id.routeFragment)
                || isActive(R.id.etaValidationFragment)
                || isActive(R.id.etaWarningFragment)) {

            val message = getString(R.string.destination_proximity_message_laboratory)
            speakQueueAdd(message)
            // The flag is handed over through a static field, so it must be set before navigating
            // or the warning screen reads the previous flag.
            ProximityWarningFragment.flag = ArrivalWarningFlag(message, nextButton, lockButton)
            findNavController().navigate(R.id.proximityWarningFragment)
        }
    }

    private fun Context.setProximity(
            isExecute: Boolean,
            proximityLock: Boolean,
            success: (Boolean) -> Unit) {

        val serverType = ServerPreferences.getInstance(this).data?.type

        // Every missing precondition (destination, current location, first order) ends in
        // success(false); each branch returns so success is reported exactly once.
        destination?.also { destination ->

            loginPref.currentLocation?.also { currentLocation ->

                destination.orders.firstOrNull()?.also { order ->

                    val request = GenerateProximityCodeReq(order.id, currentLocation,
                            DateUtils.currentUtc(this))

                    if (isExecute) {
                        // Synchronous path: the outcome of the server call decides success,
                        // whereas the enqueue path below reports success before anything is sent.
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
                        // Queued for later delivery, so the caller proceeds as if the code was
                        // generated.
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

    private fun Context?.setArrived(
            isExecute: Boolean,
            success: (Boolean) -> Unit) {

        destination?.also { destination ->

            val isDeliveryCode = profile?.edition == this@RouteFragment.getString(R.string.edition_antech)
                    || RouteFragment.destination?.orders?.firstOrNull()?.status?.code in forDelivery

            // Both requests are built before either is queued, so a missing status type aborts
            // without sending a partial in-transit update.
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

            // In-transit is queued before arrived so the server receives the status changes in
            // that order; it is only sent for this edition or for orders whose first status is a
            // delivery status.
            if (isDeliveryCode) {
                SetStatusForOrders.enqueue(this ?: return, listOf(inTransitRequest))
            }
            // With a null context nothing is queued and success is never invoked, leaving the
            // caller waiting.
            this?.also { context ->
                SetStatusForOrders.enqueue(context, listOf(arrivedRequest))
                success(true)
            }
            return
        }
        showToast(this@RouteFragment.getString(R.string.destination_details_not_found))
        success(false)
    }

    private fun Context.setArrivedDestination(
            destinationId: Int,
            checkDelivery: Boolean = true,
            callback: () -> Unit) {

        route?.also { route ->

            if (checkDelivery && route.hasDelivery()) {
                showToast(getString(R.string.please_finish_delivery_first))
                return
            }

            cacheCheck(true) { isCached ->
                if (isCached) {
                    // May set destination to null when no stop has this id; the callback still
                    // runs.
                    destination = route.destinations.firstOrNull { it.id == destinationId }
                    callback()
                }
            }
            return
        }
        showToast(getString(R.string.route_details_not_found))
    }

    private fun Context.getStopsRefresh(success: (Boolean) -> Unit) {
        GetStops.execute(this) { result: ApiResult<ApiResponse<GetStopsRes>> ->

            if (result.type == ApiResultType.OK) {

                val value = result.data?.result?.let { response ->
                    response.toRouteEnt(this@RouteFragment.context ?: return@execute)
                }

                // Stored even when parsing failed, which clears the saved route type to null.
                getStopsPref.routeType = value?.routeType?.routeTypeCode

                if (value != null) {
                    setStopsLocal(value, success)
                } else {
                    // Clears the list so stale stops are not shown after a malformed response.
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
            GetStops.setLocal(this, value) {
                // The previously selected destination is matched against the freshly stored route;
                // if none was selected or it vanished, the refresh counts as failed.
                val addressValue = destination?.let { destination ->
                    value.destinations.firstOrNull { it.compare(destination) }
                }
                if (addressValue != null) {
                    // Refreshed stop data replaces the selection, with the current packages merged
                    // back in.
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
        GetChecklist.execute(this) { result ->
            if (result.type == ApiResultType.OK) {
                // A missing result list is treated as an empty checklist; on error the caller also
                // receives an empty list, so it cannot tell failure from no items.
                values(result.data?.result ?: emptyList())
            } else {
                showToast(result.errorMessage ?: this@RouteFragment.getString(R.string.network_error))
                values(emptyList())
            }
        }
    }
}
