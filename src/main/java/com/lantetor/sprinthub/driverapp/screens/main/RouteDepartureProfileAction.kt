/*
 * Receives the locally stored profile after the start time was accepted, and decides whether the
 * driver still has to clock in. If so, it builds a ClockReq from the current UTC time and the
 * device time zone and sends it with ClockIn. It also hands the same request to
 * RouteDepartureClockInAction, so that action can store it on success.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockIn
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Loader

class RouteDepartureProfileAction(val parent: RouteDepartureStartTimeAction) :
    (ProfileEnt?) -> Unit {

    override fun invoke(profile: ProfileEnt?) {
        // A null profile, or one already clocked in, ends the chain here with the completion
        // toast, because the start time has already succeeded.
        if (profile != null && !profile.isClockedIn) {
            Loader.update(parent.parent.routeContext.getString(R.string.dashboard_loader_on_route))
            val clock = ClockReq(
                DateUtils.currentUtc(parent.parent.routeContext),
                DateUtils.getTimeZoneId()
            )
            ClockIn.execute(
                context = parent.parent.routeContext,
                value = clock,
                callback = RouteDepartureClockInAction(this, clock)
            )
        } else {
            Loader.hideLoading()
            parent.parent.fragment.showToast(
                parent.parent.routeContext.getString(
                    R.string
                        .start_time_completed
                )
            )
        }
    }
}
