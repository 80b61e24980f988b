/*
 * Reacts to a loaded vehicle checklist. A non-empty list reports false to the callback and opens
 * the checklist dialog, passing the list and the optional clock-in as JSON. An empty list sends
 * the departure time and passes a ClockInHandler as the next step; that handler reads this
 * object's context, fragment, clockIn and callback later in the chain.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.utils.Loader

class ChecklistLoadedHandler(
    val context: Context,
    val fragment: RouteFragment,
    val callback: (Boolean) -> Unit,
    val clockIn: ClockReq?,
    private val setStartTime: SetStartTimeReq,
) : (List<VehicleChecklistEnt>) -> Unit {

    override fun invoke(checklist: List<VehicleChecklistEnt>) {
        if (checklist.isNotEmpty()) {
            fragment.writeLog("RouteFragment", "Display Vehicle Checklist")
            callback(false)
            // The dialog opens only while the route fragment is the active destination; the
            // callback has already received false either way.
            if (fragment.isActive(R.id.routeFragment)) {
                fragment.activity?.supportFragmentManager?.let { fm ->
                    val gson = Gson()
                    // The start point id falls back to 0 when the route or its start point is
                    // null.
                    RouteVehicleChecklist.show(
                        fm, gson.toJson(checklist),
                        clockIn?.let { gson.toJson(it) },
                        RouteFragment.route?.startPoint?.id ?: 0
                    )
                }
            }
        } else {
            fragment.writeLog("Execute Request", "SetStartTime data = $setStartTime")
            Loader.update(fragment.getString(R.string.sending_departure_time))
            fragment.executeSetStartTime(context, setStartTime, ClockInHandler(this))
        }
    }
}
