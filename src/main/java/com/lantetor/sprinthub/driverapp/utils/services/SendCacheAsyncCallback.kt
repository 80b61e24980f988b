/*
 * Handles the result of sending one cached request from LocationUpdatesService. A result that
 * counts as done marks the cache as sent and stores it as the service's previousSuccessCache. It
 * then continues in SendCacheCoroutine on the IO dispatcher. Any other result is logged and
 * reported through callback(false).
 */
package com.lantetor.sprinthub.driverapp.utils.services

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendCacheAsyncCallback(internal val service: LocationUpdatesService,
                             internal val cache: CachingRequestEnt,
                             private val currentDate: Long,
                             internal val cacheList: List<CachingRequestEnt>,
                             internal val index: Int,
                             internal val callback: (Boolean) -> Unit) : Function1<ApiResult<Any>, Unit>
{
    /**
     * The age test uses 86400000 ms, which is 24 hours. For example, a cache created 25 hours
     * before currentDate is treated as done even when the request failed.
     */
    override fun invoke(result: ApiResult<Any>)
    {
        // Optional caches, caches older than one day and "still clocked in" errors count as done
        if((result.type == ApiResultType.OK) ||
           (cache.priorityNumber == CachedPriorityType.OPTIONAL.data.priority) ||
           ((currentDate - cache.dateCreated) >= 86400000L) ||
                (result.errorMessage == service.getString(R.string.time_sheet_error_you_are_still_clocked_in)))
        {
            service.previousSuccessCache = cache
            cache.flag = 1 //SENT CALL SUCCESSFUL
            cache.dateCompleted = System.currentTimeMillis()

            // Bodies containing base64EncodedData are replaced by a short note so attachment data
            // is not written to the log.
            service.writeLog.invoke(
                "LocationUpdatesService",
                "sentCache status: ${result.type}. data = ${
                    if (!cache.dataBody.contains("base64EncodedData"))
                        cache.dataBody
                    else
                        "Body hidden for AddMultipleOrderStatusAttachment"
                }"
            )
            // A new scope is created for each result, so nothing here waits for or cancels the
            // follow-up coroutine.
            CoroutineScope(Dispatchers.IO).launch {
                SendCacheCoroutine(this@SendCacheAsyncCallback).invokeSuspend()
            }
        }
        else
        {
            service.writeLog.invoke("LocationUpdatesService", "sentCache status: failed. cache = $cache message = ${result.errorMessage ?: "No error message"}")
            callback(false)
        }
    }
}
