/*
 * Stores the departure start-time request through the drive DAO of the DriveDb instance; being
 * suspend, it must run from a coroutine.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq

internal suspend fun saveDeparture(context: Context, req: SetStartTimeReq) {
	val driveDao = DriveDb.getInstance(context).driveDao()
	driveDao.setDeparture(req)
}
