/*
 * Decides how a route departure continues once the vehicle checklist is known. A non-empty
 * checklist is turned into JSON and shown in RouteVehicleChecklist, together with the clock-in
 * data and the start point. An empty one goes straight to sending the departure start time, and
 * RouteDepartureStartTimeAction handles that result. That action and the ones after it reach back
 * through parent to this object's fragment and routeContext.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.content.Context

import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.SetStartTime
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteVehicleChecklist
import com.lantetor.sprinthub.driverapp.utils.Loader

class RouteDepartureChecklistAction(
    val context: Context,
    val fragment: WarehouseFragment,
    val routeContext: Context,
    val sendStartTime: SetStartTimeReq
) : (List<VehicleChecklistEnt>) -> Unit {

    override fun invoke(checklist: List<VehicleChecklistEnt>) {
        // The loader is hidden only on this branch. On the empty branch it stays up, and its text
        // changes for the start-time request.
        if (checklist.isNotEmpty()) {
            Loader.hideLoading()
            fragment.writeLog("BaseFragment", "Display Vehicle Checklist")
            // The dialog is shown only while the warehouse fragment is active and attached to an
            // activity. Otherwise the checklist is dropped without any message.
            if (fragment.isActive(R.id.warehouseFragment)) {
                fragment.activity?.supportFragmentManager?.let {
                    val gson = Gson()
                    val checklistStr = gson.toJson(checklist)
                    // 0 is passed when there is no current route or it has no start point.
                    val savedStartPointId = RouteFragment.route?.startPoint?.id ?: 0
                    // clockStr stays null when there is no profile or sendClockIn returns null.
                    val clock = fragment.profile?.sendClockIn(context)
                    var clockStr: String? = null
                    if (clock != null)
                        clockStr = gson.toJson(clock)
                    RouteVehicleChecklist.show(
                        it,
                        checklistStr,
                        clockStr,
                        savedStartPointId
                    )
                }
            }
        } else {
            // The loader left showing by the earlier steps is reused here, with only its text
            // replaced.
            Loader.update(routeContext.getString(R.string.sending_departure_time))
            SetStartTime.execute(
                context = routeContext, routeSetStartTimeTime = sendStartTime,
                callback = RouteDepartureStartTimeAction(this)
            )
        }
    }
}
