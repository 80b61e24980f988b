/*
 * Decides what has to happen before a driver can arrive, based on the loaded profile. If no
 * departure is recorded, it starts the route, asking for confirmation first when the current
 * destination is not the route's start point. If the driver has departed but is not clocked in, it
 * asks them to clock in, sends ClockIn and stores it locally on success. The callback runs at once
 * only when both checks pass; otherwise it is passed to startRoute or runs after a successful
 * clock-in.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.content.DialogInterface
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockIn
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader

class ProcessArriveCallback(
    private val routeFragment: RouteFragment,
    private val context: Context,
    private val stops: RouteEnt,
    private val callback: () -> Unit) : (ProfileEnt?) -> Unit {
    override fun invoke(ent: ProfileEnt?) {
        // A missing profile, or a branch that yields null, ends in the "profile not found" toast
        ent?.let {
            if (stops.departure == null) {
                // RouteFragment.destination is read from the companion, so it is shared across
                // instances; a mismatch means the driver picked a stop other than the start.
                if (RouteFragment.destination != stops.startPoint) {
                    routeFragment.writeLog("RouteFragment", "Start route using other stops")
                    val title = context.getString(R.string.warning)
                    val body = context.getString(R.string.route_not_started)
                    // Cancelling leaves the route unstarted, and the callback is never reached.
                    Dialogs.showConfirmation(
                        context,
                        title,
                        body,
                        positiveButton = context.getString(R.string.start_route),
                        negativeButton = context.getString(R.string.cancel),
                        listener = { _, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                routeFragment.writeLog("RouteFragment", "Clicked Start Route through prompt")
                                routeFragment.startRoute(context, callback)
                            }
                        }
                    )
                } else {
                    routeFragment.writeLog("RouteFragment", "Start route using start point")
                    routeFragment.startRoute(context, callback)
                }
            } else if (!it.isClockedIn) {
                // An edition equal to edition_antech gives "check"/"checking" wording; any other
                // edition, including null, gives "clock"/"clocking".
                val clockResID = if (it.edition == context.getString(R.string.edition_antech)) R.string.check else R.string.clock
                val clockWord = context.getString(clockResID)
                val clockWordIng = context.getString(if (it.edition == context.getString(R.string.edition_antech)) R.string.checking else R.string.clocking)
                val body = String.format(context.getString(R.string.please_before_arriving), clockWord)
                // The clock-in body is built before the dialog opens; if sendClockIn returns null,
                // the thrown exception escapes and no dialog appears.
                val clockBody = ent.sendClockIn(context) ?: throw NullPointerException()
                Dialogs.showConfirmation(
                    context,
                    context.getString(R.string.warning),
                    body,
                    positiveButton = context.getString(R.string.ok),
                    negativeButton = context.getString(R.string.cancel),
                    listener = { _, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            routeFragment.writeLog("RouteFragment", "Clock in through warning")
                            Loader.showLoading(context, "$clockWordIng ${context.getString(R.string.in_word)}...")
                            // The loader is hidden first, whether the request succeeds or fails.
                            ClockIn.execute(context, clockBody) {
                                Loader.hideLoading()
                                if (it.type == ApiResultType.OK) {
                                    ClockIn.setLocal(context, clockBody) {
                                        Loader.hideLoading()
                                    }
                                    // The callback runs right after the local save is started, not
                                    // when it completes; setLocal's completion only hides the
                                    // loader again.
                                    callback.invoke()
                                } else {
                                    routeFragment.showToast(it.errorMessage ?: context.getString(R.string.network_error))
                                }
                            }
                        }
                    }
                )
            } else callback.invoke()
        } ?: run {
            // The shared result for a null profile and for a let block that yields null.
            routeFragment.showToast(context.getString(R.string.profile_not_found))
        }
    }
}
