/*
 * Finishes one cached request that the server accepted. It updates the stored cache row, then
 * hands control back to the service through postCacheSuccess. The row is matched by its creation
 * date and body. CRITICAL entries are flagged and kept, and every other entry is deleted.
 */
package com.lantetor.sprinthub.driverapp.utils.services

import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType

internal class SendCacheCoroutine(val owner: SendCacheAsyncCallback) {
    suspend fun invokeSuspend() {
        // Only CRITICAL entries are kept and flagged. Entries at any other priority are deleted
        // outright.
        if (owner.cache.priorityNumber == CachedPriorityType.CRITICAL.data.priority) {
            owner.service.driveDb.driveDao().flagCacheByDateData(
                owner.cache.dateCreated, owner.cache.dataBody,
                owner.service.applicationContext
            ) {
                // The in-memory copy is marked too, and postCacheSuccess runs only inside the
                // flagging callback, so the next step waits until the row is flagged.
                owner.cache.flag = 1
                owner.service.writeLog(
                    "LocationUpdatesService",
                    "Cache Request: ${owner.cache.endPoint} Success and flagged. Refreshing cache request"
                )
                owner.service.postCacheSuccess(
                    owner.cache, owner.cacheList, owner.index, owner.callback
                )
            }
        } else {
            // postCacheSuccess is called after the removal, with the same cache, list, index and
            // callback as in the flagged path.
            owner.service.driveDb.driveDao().removeCacheByDateData(
                owner.cache.dateCreated, owner.cache.dataBody,
                owner.service.applicationContext
            )
            owner.service.writeLog(
                "LocationUpdatesService",
                "Cache Request: ${owner.cache.endPoint} Success and removed. Refreshing cache request"
            )
            owner.service.postCacheSuccess(
                owner.cache, owner.cacheList, owner.index, owner.callback
            )
        }
    }
}
