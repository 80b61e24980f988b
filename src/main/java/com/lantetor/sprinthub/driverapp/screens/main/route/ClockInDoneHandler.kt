/*
 * Final step of the clock-in chain: it hides the loader, reports true through the checklist
 * handler's callback, then marks the timesheet as set in the local database with the clock-in
 * data. It takes the same steps whatever the success value is.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.utils.Loader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ClockInDoneHandler(private val clockInHandler: ClockInHandler) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        Loader.hideLoading()
        val checklistHandler = clockInHandler.checklistHandler
        checklistHandler.callback(true)
        CoroutineScope(Dispatchers.Main.immediate).launch {
            DriveDb.getInstance(checklistHandler.context).driveDao()
                .setTimeSheet(true, checklistHandler.clockIn)
        }
    }
}
