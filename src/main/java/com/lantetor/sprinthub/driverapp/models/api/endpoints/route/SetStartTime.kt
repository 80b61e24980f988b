/*
 * Sends a route's start time to the server, or stores it for later when working offline. `execute`
 * formats the stored login token into a bearer header and enqueues an asynchronous Retrofit call.
 * The HTTP code first passes through `LoginPreferences.checkErrorCode`. If that check passes, the
 * response body is parsed, logged to the logger and Firebase Analytics, and mapped to an
 * `ApiResult` for the callback. `enqueue` does not touch the network: it saves the start-time
 * request, plus an optional checklist and clock-in, through the drive DAO, then calls its
 * callback.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.route

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.request.SaveChecklistReq
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetStartTime {
    companion object {
        const val TAG = "SetActive"

        // ///////////////////////////////////////////////////////////////////////////////////////
        // / route
        // ///////////////////////////////////////////////////////////////////////////////////////
        /**
         * set route as started
         * @param context: Context
         * @param routeSetStartTimeTime: SetStartTimeReq
         * @param callback: (ApiResult<ApiResponse<Any>>) -> Unit
         */
        @Synchronized
        fun execute(
            context: Context,
            routeSetStartTimeTime: SetStartTimeReq,
            callback: (ApiResult<ApiResponse<Any>>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The header value is the `authenticate_bearer` string resource formatted with the
            // stored auth token. `@Synchronized` holds the lock only while the header is built and
            // the call is enqueued; the response callbacks run later, outside the lock.
            val authToken = String.format(
                context.getString(R.string.authenticate_bearer),
                loginPreferences.authToken
            )
            // `enqueue` returns at once, and exactly one of `onResponse` or `onFailure` then
            // delivers a single `ApiResult` to the caller's callback.
            RetrofitClient.api.routeSetStartTime(routeSetStartTimeTime, authToken)
                .enqueue(object : Callback<ApiResponse<Any>> {
                    // ////////////////////////////////////////////////////////////////
                    // / onResponse
                    // ////////////////////////////////////////////////////////////////
                    override fun onResponse(
                        call: Call<ApiResponse<Any>>,
                        response: Response<ApiResponse<Any>>
                    ) {
                        // The lambda gets a boolean for this HTTP code; when it is false, the body
                        // is ignored and a network-error result is returned instead.
                        loginPreferences.checkErrorCode(response.code(), context) {
                            if (it) {
                                // `body` stays null if a successful response has no body or an
                                // error body is missing or unparsable; that later becomes the
                                // generic error.
                                var body: ApiResponse<Any>? = null
                                if (response.isSuccessful) {
                                    body = response.body()
                                } else {
                                    // Error responses are parsed with Gson into the same
                                    // `ApiResponse` shape, so the server's own error message can
                                    // still reach the caller. The cast is unchecked because the
                                    // generic argument is lost with `ApiResponse::class.java`.
                                    val responseBody = response.errorBody()
                                    if (responseBody != null) {
                                        try {
                                            body = Gson().fromJson(
                                                responseBody.string(),
                                                ApiResponse::class.java
                                            ) as ApiResponse<Any>?
                                        } catch (e: JsonSyntaxException) {
                                            // Malformed JSON only leaves `body` null rather than
                                            // failing the callback.
                                            e.printStackTrace()
                                        }
                                    }
                                }
                                val code = response.code()
                                context?.let {
                                    // For example, a 404 response produces the event name
                                    // `api_response_404`.
                                    val event = "api_response_$code"
                                    val bundle = bundleOf(
                                        "code" to code.toString(),
                                        "url" to response.raw().request().url().toString(),
                                    )
                                    // Only a 500 carries a message. It is the server's
                                    // `errorMessage()` if the parsed body has an error, "error
                                    // message not found" if it has none, and "un parsable body" if
                                    // parsing yielded nothing.
                                    if (code == 500) {
                                        bundle.putString(
                                            "message",
                                            body?.let { ref ->
                                                ref.error?.let { err -> err.errorMessage() }
                                                    ?: "error message not found"
                                            } ?: "un parsable body"
                                        )
                                    }
                                    // Logs only the part of the URL after the last "/api", or the
                                    // whole URL if it has no "/api".
                                    Logger.getInstance(context)(
                                        "BaseResponse",
                                        "$event, ${bundle["url"].toString().split("/api").last()}"
                                    )
                                    FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
                                }

                                // The outcome is decided by `body.success`, not by the HTTP
                                // status. A non-2xx error body with `success` true still becomes
                                // OK, and `success` false without an error object becomes the
                                // generic error.
                                val result = if (body != null) {
                                    if (body.success) {
                                        ApiResult(ApiResultType.OK, "", body)
                                    } else {
                                        body.error?.let { err ->
                                            ApiResult(ApiResultType.KO, err.errorMessage(), body)
                                        } ?: createGenericError(context)
                                    }
                                } else {
                                    createGenericError(context)
                                }
                                // The result is delivered after the analytics logging.
                                callback(result)
                            } else {
                                // Same shape as a transport failure: KO, network-error text, and
                                // no payload.
                                callback(
                                    ApiResult(
                                        ApiResultType.KO,
                                        context.getString(R.string.network_error),
                                        null
                                    )
                                )
                            }
                        }
                    }

                    // ////////////////////////////////////////////////////////////////
                    // / onFailure
                    // ////////////////////////////////////////////////////////////////
                    override fun onFailure(
                        call: Call<ApiResponse<Any>>,
                        t: Throwable
                    ) {
                        // The throwable is not inspected, so callers cannot tell this case apart
                        // from a rejected status code in `onResponse`.
                        callback(
                            ApiResult(
                                ApiResultType.KO,
                                context.getString(R.string.network_error),
                                null
                            )
                        )
                    }
                })
        }

        // ///////////////////////////////////////////////////////////////////////////////////////
        // / OFFLINE
        // ///////////////////////////////////////////////////////////////////////////////////////
        /**
         * enqueue a job
         * @param context: Context
         * @param routeSetStartTime: SetStartTimeReq
         * @param routeChecklist: SaveChecklistReq?
         * @param driverClockIn: ClockReq?
         * @param callback: () -> Unit
         */
        fun enqueue(
            context: Context,
            routeSetStartTime: SetStartTimeReq,
            routeChecklist: SaveChecklistReq? = null,
            driverClockIn: ClockReq? = null,
            callback: () -> Unit
        ): Job {
            // A fresh scope is made per call and never cancelled here; the returned `Job` is the
            // caller's only handle to cancel or join it. `Main.immediate` starts the block without
            // re-dispatching when already on the main thread.
            val mainScope = CoroutineScope(Dispatchers.Main.immediate)
            return mainScope.launch {
                // Null entries are dropped, whether the optional argument was absent or
                // `saveRequest` returned null. With only a start time, the list has one entry;
                // with all three, it keeps the order start time, checklist, clock-in.
                val list = listOfNotNull(
                    routeSetStartTime.saveRequest(context),
                    routeChecklist?.saveRequest(context),
                    driverClockIn?.saveRequestClockIn(context),
                )
                // The requests are cached first, then the departure is recorded, then the time
                // sheet is flagged true with the clock-in, which may be null.
                DriveDb.getInstance(context).driveDao().apply {
                    setCacheListWithUserId(list, context)
                    setDeparture(routeSetStartTime)
                    setTimeSheet(true, driverClockIn)
                }
                // This runs only after all three DAO calls finish. If any of them throws, the
                // callback is never called.
                callback()
            }
        }
    }
}
