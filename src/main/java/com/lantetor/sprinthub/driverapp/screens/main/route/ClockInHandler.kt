/*
 * Continues after the departure-time request. On success it logs the attempt, then either sends
 * the clock-in request with a ClockInDoneHandler as the next step or, when clockIn is null,
 * finishes at once with the same steps that ClockInDoneHandler takes. On failure it only hides the
 * loader.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.utils.Loader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ClockInHandler(val checklistHandler: ChecklistLoadedHandler) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (success) {
            // With Main.immediate, if invoke runs on the main thread, the log entry is written
            // before the clock-in branch below runs.
            CoroutineScope(Dispatchers.Main.immediate).launch {
                recordClockInAttempt(this@ClockInHandler)
            }
            if (checklistHandler.clockIn != null) {
                checklistHandler.fragment.writeLog("Execute Request", "ClockIn data = ${checklistHandler.clockIn}")
                Loader.update(checklistHandler.fragment.getString(R.string.dashboard_loader_on_route))
                checklistHandler.fragment.executeDriverClockIn(
                    checklistHandler.context,
                    checklistHandler.clockIn,
                    ClockInDoneHandler(this)
                )
            } else {
                Loader.hideLoading()
                checklistHandler.fragment.writeLog("Execute Request", "Clock in is null")
                checklistHandler.callback(true)
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    DriveDb.getInstance(checklistHandler.context).driveDao()
                        .setTimeSheet(true, checklistHandler.clockIn)
                }
            }
        } else {
            // The checklist callback is not invoked on this path, so after a failed departure
            // request it receives neither true nor false.
            Loader.hideLoading()
        }
    }
}

/**
 * Records in the driver log that the start time was accepted and which clock-in follows.
 */
private fun recordClockInAttempt(handler: ClockInHandler) {
    handler.checklistHandler.fragment.writeLog("Execute Request", "Start time sent, clock in = ${handler.checklistHandler.clockIn}")
}
