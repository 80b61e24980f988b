/*
 * Handles the clock-in API result, the last step of the departure chain. On success it marks the
 * local time sheet as clocked in using the ClockReq that was sent, then shows the
 * start-time-completed toast. On failure it shows the server's error message, or a network error
 * if there is none. The loader is hidden first in both cases.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.utils.Loader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RouteDepartureClockInAction(
    private val parent: RouteDepartureProfileAction,
    private val clockIn: ClockReq
) : (ApiResult<Any>) -> Unit {

    override fun invoke(response: ApiResult<Any>) {
        Loader.hideLoading()
        if (response.type == ApiResultType.OK) {
            // The database write runs in a new coroutine that is not awaited, so the toast below
            // does not wait for it to finish.
            CoroutineScope(Dispatchers.Main.immediate).launch {
                // parent.parent.parent walks from the profile action to the start-time action to
                // the checklist action, which holds routeContext and fragment.
                DriveDb.getInstance(parent.parent.parent.routeContext).driveDao()
                    .setTimeSheet(clockedIn = true, seq = clockIn)
            }
            parent.parent.parent.fragment.showToast(
                parent.parent.parent.routeContext.getString(R.string.start_time_completed)
            )
        } else {
            parent.parent.parent.fragment.showToast(
                response.errorMessage
                    ?: parent.parent.parent.routeContext.getString(R.string.network_error)
            )
        }
    }
}
