/*
 * Starts a route by asking the shared profile for a clock-in request and the shared route for a
 * departure request, either of which may be null. A departure goes through the checklist with any
 * clock-in; without one, a clock-in alone is sent behind a loader. When both are null, the
 * callback runs at once.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockIn
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.utils.Loader

class StartRouteAction(
        val routeFragment: RouteFragment,
        val context: Context,
        val callback: () -> Unit
): () -> Unit {
    override fun invoke() {
        // The shared profile and route must both be set before this runs, or the !! throws.
        val clockIn: ClockReq? = RouteFragment.profile!!.sendClockIn(context)
        val departure: SetStartTimeReq? = RouteFragment.route!!.sendDeparture(context, RouteFragment.profile!!.vehicle?.id)

        departure?.let {
            routeFragment.checkChecklist(it, clockIn, StartRouteChecklistCallback(this))
        } ?: run {
            clockIn?.let {
                Loader.showLoading(context, if (RouteFragment.profile!!.edition == context.getString(R.string.edition_antech)) context.getString(R.string.dashboard_loader_on_route_lab).toUpperCase() else context.getString(R.string.dashboard_loader_on_route).toUpperCase())
                ClockIn.enqueue(context, clockIn, StartRouteClockInCallback(this))
            } ?: run {
                callback()
            }
        }
    }
}
