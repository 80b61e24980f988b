package com.lantetor.sprinthub.driverapp.utils.services

import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.utils.NetworkUtils

/**
 * Handles the cached list of data updates.
 * - If `isSendCacheDataEnabled` is true, nothing is sent unless the first cache item has CRITICAL priority.
 * - If conditions are met, sends cache data asynchronously.
 * - If not, completes the cache request logic and logs out the user if needed.
 */
class CacheListHandler(
    private val service: LocationUpdatesService,
    private val callback: () -> Unit
) : Function1<List<CachingRequestEnt>, Unit> {

    override fun invoke(cacheList: List<CachingRequestEnt>) {
        // Feature flag check: Only allow sending high-priority (critical) cache if enabled
        if (service.isSendCacheDataEnabled) {
            // Check the priority level of the first cache item
            val firstCache = cacheList.firstOrNull()
            // With the flag on, an empty list or a first item whose priority is not CRITICAL ends
            // the request at once. The logout check below is skipped on this path.
            if (firstCache == null || firstCache.priorityNumber != CachedPriorityType.CRITICAL.data.priority) {
                service.sendingCache = false
                callback()
                return
            }
        }

        // Proceed if there is cache to send and it's allowed
        if (cacheList.isNotEmpty() &&
            !service.sendingCache &&
            !service.loginPref.isCacheIdle &&
            NetworkUtils.isConnected(service.applicationContext)
        ) {
            // Start sending cache
            service.writeLog("LocationUpdatesService", "sending cache")
            // Set before the async send so a second invocation sees it and falls to the else
            // branch instead of sending the same cache twice.
            service.sendingCache = true
            service.sendCacheAsync(cacheList) {
                // Cleared only when the send completes, so no other send can start during it.
                service.sendingCache = false

                callback()
            }
        } else {
            // Cache not processed, log status and conditions
            if (cacheList.isNotEmpty()) {
                service.writeLog(
                    "LocationUpdatesService",
                    "Cache not processed. isSendingCache = ${service.sendingCache}, isCacheIdle = ${service.loginPref.isCacheIdle}" +
                            " hasNetwork= ${NetworkUtils.isConnected(service.applicationContext)}"
                )
            }

            // Finish cache request handling
            service.sendingCache = false
            // A pending logout is applied only on the else branch, never while a send is running.
            if (service.loginPref.notifLogoutFlag) {
                service.loginPref.forceLogout(service.applicationContext)
            }
            // The callback is called exactly once on every path.
            callback()
        }
    }
}
