/*
 * Handles the server's reply to a batch upload of cached requests and updates the local cache to
 * match, then clears the service's sendingCache flag. Database work runs in a coroutine on the
 * main dispatcher.
 */
package com.lantetor.sprinthub.driverapp.utils.services

import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SendBatchCacheCallback(
    val service: LocationUpdatesService, val firstId: Int, val lastId: Int
) : (ApiResult<Any>) -> Unit {
    override fun invoke(result: ApiResult<Any>) {
        if (result.type == ApiResultType.OK) {
            // Main.immediate runs the block right away when the caller is already on the main
            // thread, and otherwise posts it to the main thread.
            CoroutineScope(Dispatchers.Main.immediate).launch {
                service.writeLog("LocationUpdatesService", "Send Cache Success")
                DriveDb.getInstance(service.applicationContext).driveDao()
                    .deleteFlaggedCache(CachedPriorityType.CRITICAL.data.priority)
                service.sendingCache = false
            }
        } else {
            CoroutineScope(Dispatchers.Main.immediate).launch {
                service.writeLog("LocationUpdatesService", "Send Cache failed")
                // On failure, the batch's id range (firstId to lastId) is passed with 0 so those
                // rows can be picked up and sent again. sendingCache is cleared in both branches,
                // which lets a later batch start.
                DriveDb.getInstance(service.applicationContext).driveDao().updateFlagCache(firstId, lastId, 0, CachedPriorityType.CRITICAL.data.priority)
                service.sendingCache = false
            }
        }
    }
}
