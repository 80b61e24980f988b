/*
 * Fetches the driver's route stops over Retrofit and reads or writes the cached route through
 * DriveDb's DAO. execute builds a bearer header from the stored token and enqueues the request.
 * Once the status check passes, it purges old completed stops and parses the body, reading the
 * error body on non-2xx responses. It then logs the status to Logger and Firebase Analytics and
 * turns the outcome into an ApiResult for the callback. The other helpers each launch a coroutine
 * on Dispatchers.Main.immediate, call one DAO method and, except removeCompletedCache, report
 * through a callback.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.route

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.response.GetStopsRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.GetStopsPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.TimeUnit

class GetStops {
    companion object {
        const val TAG: String = "GetStops"

        /**
         * The lock covers only building and enqueuing the call; the response is handled
         * asynchronously after this method returns, so concurrent responses are not serialized by
         * it.
         */
        @Synchronized
        fun execute(context: Context, callback: (ApiResult<ApiResponse<GetStopsRes>>) -> Unit) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The header value comes from formatting the authenticate_bearer string resource with
            // the saved auth token.
            val authenticateHeaderValue = String.format(
                context.getString(R.string.authenticate_bearer),
                loginPreferences.authToken
            )

            val requestCall = RetrofitClient.api.getStops(authenticateHeaderValue)
            requestCall.enqueue(object : Callback<ApiResponse<GetStopsRes>> {
                override fun onResponse(
                    call: Call<ApiResponse<GetStopsRes>>,
                    response: Response<ApiResponse<GetStopsRes>>
                ) {
                    // checkErrorCode receives the raw HTTP status and decides through
                    // safeToProceed whether to continue. When it allows, stops completed before
                    // now minus ten minutes are purged first; at 12:00:00 the cutoff is 11:50:00.
                    // That purge is launched and its Job is not awaited. When it refuses, the
                    // callback gets KO with the network_error text.
                    loginPreferences.checkErrorCode(
                        response.code(),
                        context,
                        TAG
                    ) { safeToProceed ->
                        if (safeToProceed) {
                            // clear cached completed stops
                            removeCompletedCache(context, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10))

                            // Stays null when a successful response has no body, a failed one has
                            // no error body, or that error body is not valid JSON; a null body
                            // ends in the generic error.
                            var body: ApiResponse<GetStopsRes>? = null
                            if (response.isSuccessful) {
                                body = response.body()
                            } else {
                                val errorBody = response.errorBody()
                                if (errorBody != null) {
                                    try {
                                        // The error body is read as a string once and parsed with
                                        // the raw ApiResponse class, then cast, so only its
                                        // success flag and error object are used below.
                                        body = Gson().fromJson(
                                            errorBody.string(),
                                            ApiResponse::class.java
                                        ) as ApiResponse<GetStopsRes>?
                                    } catch (jse: JsonSyntaxException) {
                                        // A malformed error body is only printed, leaving body
                                        // null.
                                        jse.printStackTrace()
                                    }
                                }
                            }

                            // log API responses
                            val code = response.code()
                            context?.let {
                                val tag = "api_response_$code"
                                var bundle: Bundle
                                // Only status 500 adds a message field: the parsed error's text, a
                                // fixed note when the error has none, or "un parsable body" when
                                // parsing failed.
                                if (code == 500) {
                                    val message = if (body != null) {
                                        body.error?.errorMessage() ?: "error message not found"
                                    } else {
                                        "un parsable body"
                                    }
                                    bundle = bundleOf(
                                        "code" to code.toString(),
                                        "url" to response.raw().request().url().toString(),
                                        "message" to message
                                    )
                                } else {
                                    bundle = bundleOf(
                                        "code" to code.toString(),
                                        "url" to response.raw().request().url().toString()
                                    )
                                }
                                // The logged path is the text after the last "/api" in the request
                                // URL, so a URL ending in /api/route/stops logs "/route/stops".
                                Logger.getInstance(context).invoke(
                                    "BaseResponse",
                                    "$tag, ${bundle["url"].toString().split("/api").last()}"
                                )
                                // The event name carries the status, for example api_response_404,
                                // so each code is counted as its own event.
                                FirebaseAnalytics.getInstance(context)
                                    .logEvent(
                                        tag,
                                        bundle
                                    )
                            }

                            // return callback based on server response
                            if (body != null) {
                                // A body flagged as successful is passed on as OK with an empty
                                // message.
                                if (body.success) {
                                    callback.invoke(
                                        ApiResult(
                                            ApiResultType.OK,
                                            "",
                                            body
                                        )
                                    )
                                } else {
                                    // An unsuccessful body with an error object yields KO carrying
                                    // that message and the body; without one, the generic error is
                                    // returned instead.
                                    val error = body.error
                                    if (error != null) {
                                        callback.invoke(
                                            ApiResult(
                                                ApiResultType.KO,
                                                error.errorMessage(),
                                                body
                                            )
                                        )
                                    } else {
                                        callback.invoke(createGenericError(context))
                                    }
                                }
                            } else {
                                // Reached when no body could be obtained from either the success
                                // or the error stream.
                                callback.invoke(createGenericError(context))
                            }
                        } else {
                            callback.invoke(
                                ApiResult(
                                    ApiResultType.KO,
                                    context.getString(R.string.network_error),
                                    null
                                )
                            )
                        }
                    }
                }

                // Transport failures with no HTTP response get the same KO as a refused status
                // check, but skip the cache purge and analytics logging.
                override fun onFailure(call: Call<ApiResponse<GetStopsRes>>, t: Throwable) {
                    callback.invoke(
                        ApiResult(
                            ApiResultType.KO,
                            context.getString(R.string.network_error),
                            null
                        )
                    )
                }
            })
        }

        /**
         * Removes completed stops cached before the given time.
         */
        fun removeCompletedCache(context: Context, date: Long): Job = CoroutineScope(Dispatchers.Main.immediate).launch {
            // Returns the launched Job so a caller can join or cancel it; execute does neither.
            val db = DriveDb.getInstance(context)
            db.driveDao().removeCompletedCache(date)
        }

        /**
         * Records the fetch time and clears the force-refresh message and the no-route time before
         * storing the new stops. The callback runs only after setStops returns.
         */
        fun setLocal(context: Context, value: RouteEnt, callback: () -> Unit) = CoroutineScope(Dispatchers.Main.immediate).launch {
            val preference = GetStopsPreferences.getInstance(context)
            preference.getStopsTimeMillis = System.currentTimeMillis()
            preference.forceRefreshMessage = null
            preference.noRouteTimeMillis = 0

            val db = DriveDb.getInstance(context)
            db.driveDao().setStops(value, context)
            callback()
        }

        /**
         * The callback is optional and runs after the active route has been removed.
         */
        fun removeRoute(context: Context, callback: (() -> Unit)? = null) = CoroutineScope(Dispatchers.Main.immediate).launch {
            val db = DriveDb.getInstance(context)
            db.driveDao().removeActiveRoute()
            callback?.invoke()
        }

        /**
         * Passes on only the stops part of the stored route, or null when selectRoute finds
         * nothing.
         */
        fun local(context: Context, callback: (RouteEnt?) -> Unit) = CoroutineScope(Dispatchers.Main.immediate).launch {
            val db = DriveDb.getInstance(context)
            val localData = db.driveDao().selectRoute()
            callback(localData?.stops)
        }

        /**
         * Passes on the route entity as selectRouteRaw returns it, without unwrapping its stops.
         */
        fun localDetailsOnly(context: Context, callback: (RouteEnt?) -> Unit) = CoroutineScope(Dispatchers.Main.immediate).launch {
            val db = DriveDb.getInstance(context)
            val localData = db.driveDao().selectRouteRaw()
            callback(localData)
        }

        /**
         * The result is a non-blank needRefresh message when there is one. A blank one becomes
         * empty_str, and so does a null message when no route is cached. The callback gets null
         * only when needRefresh returns null and a cached route with an id exists.
         */
        fun refreshLocal(context: Context, callback: (String?) -> Unit) = CoroutineScope(Dispatchers.Main.immediate).launch {
            val db = DriveDb.getInstance(context)
            val localRoute = db.driveDao().selectRouteRaw()

            val id = localRoute?.id

            val needRefreshMessage = GetStopsPreferences.getInstance(context).needRefresh(context)

            var returnedMessage: String? = null
            if (!needRefreshMessage.isNullOrBlank()) {
                returnedMessage = needRefreshMessage
            } else if (needRefreshMessage != null && needRefreshMessage.isBlank()) {
                returnedMessage = context.getString(R.string.empty_str)
            } else if (id == null) {
                returnedMessage = context.getString(R.string.empty_str)
            }
            callback(returnedMessage)
        }

        /**
         * Passes on the route id read from the profile, or null when the DAO returns none.
         */
        fun idLocal(context: Context, callback: (id: Int?) -> Unit) = CoroutineScope(Dispatchers.Main.immediate).launch {
            val db = DriveDb.getInstance(context)
            val localRouteId = db.driveDao().selectProfileRouteId()
            callback(localRouteId)
        }
    }
}
