/*
 * Sends a clock-out request to the server and turns the reply into an ApiResult for a
 * caller-supplied callback, and separately writes a clock record to the local database. execute
 * builds an authorization header from the stored token and enqueues the Retrofit call.
 * LoginPreferences.checkErrorCode then decides whether the response is usable. Usable replies are
 * parsed, logged, sent to analytics and mapped to OK or KO. Rejected checks and transport failures
 * both yield a KO result carrying the network error string. setLocal does not depend on execute:
 * it launches a coroutine that calls the DAO and then runs its optional callback.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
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

class ClockOut {

    companion object {
        const val TAG = "ClockOut"

        /**
         * Synchronized on a companion function locks the companion object, but it only serializes
         * building and enqueueing the call; enqueue returns at once and the Retrofit callbacks run
         * later, outside the lock.
         */
        @Synchronized
        fun execute(
            context: Context,
            value: ClockReq,
            callback: (ApiResult<Any?>) -> Unit,
        ) {

            val loginPreferences = LoginPreferences.getInstance(context)
            // The stored token is substituted into the authenticate_bearer string resource, which
            // serves as a format pattern.
            val authToken = String.format(
                context.getString(R.string.authenticate_bearer),
                loginPreferences.authToken
            )
            RetrofitClient.api.clockOut(value, authToken)
                .enqueue(object : Callback<ApiResponse<Any?>> {
                    override fun onResponse(
                        call: Call<ApiResponse<Any?>>,
                        response: Response<ApiResponse<Any?>>
                    ) {
                        // checkErrorCode receives the status code and reports validity through the
                        // lambda; when it reports false, the caller gets the same KO network error
                        // as a transport failure.
                        loginPreferences.checkErrorCode(response.code(), context) { valid ->
                            if (valid) {
                                // On failure the error body is parsed as an ApiResponse
                                val res: Any? = if (response.isSuccessful) response.body()
                                else response.errorBody()?.let { body ->
                                    try {
                                        // string() consumes the error body, so it can be read only
                                        // once. Malformed JSON throws JsonSyntaxException and
                                        // leaves res null, which later becomes a generic error.
                                        Gson().fromJson(body.string(), ApiResponse::class.java)
                                    } catch (e: JsonSyntaxException) {
                                        e.printStackTrace()
                                        null
                                    }
                                }

                                val code = response.code()
                                val event = "api_response_$code"
                                val url = response.raw().request().url().toString()
                                // Only status 500 adds a message entry: the parsed error's
                                // message, a fallback text when the error or its message is null,
                                // or a fixed text when the body did not parse.
                                val bundle = if (code != 500) bundleOf(
                                    "code" to code.toString(),
                                    "url" to url
                                ) else bundleOf(
                                    "code" to code.toString(),
                                    "url" to url,
                                    "message" to if (res is ApiResponse<*>)
                                        res.error?.errorMessage() ?: "error message not found"
                                    else "un parsable body"
                                )
                                // Only the part after the last "/api" is logged; for example,
                                // ".../api/v1/clock-out" yields "/v1/clock-out", and a URL without
                                // "/api" is logged whole.
                                Logger.getInstance(context).invoke(
                                    "BaseResponse",
                                    "$event, ${bundle.get("url").toString().split("/api").last()}"
                                )
                                // The event name embeds the status code, so a 404 is logged as
                                // api_response_404.
                                FirebaseAnalytics.getInstance(context).logEvent(event, bundle)

                                // success true gives OK with an empty message. success false with
                                // an error gives KO with that error's message. success false
                                // without an error, or an unparsed body, gives createGenericError.
                                val baseResponse: ApiResult<Any?> = if (res is ApiResponse<*>) {
                                    if (res.success)
                                        ApiResult(ApiResultType.OK, "", res)
                                    else res.error?.let {
                                        ApiResult(
                                            ApiResultType.KO,
                                            it.errorMessage(),
                                            res
                                        )
                                    } ?: createGenericError(context)
                                } else createGenericError(context)
                                callback(baseResponse)
                            } else callback(
                                ApiResult(
                                    ApiResultType.KO,
                                    context.getString(R.string.network_error),
                                    null
                                )
                            )
                        }
                    }

                    // Reached when no HTTP response arrived at all, so there is no status code to
                    // log or check.
                    override fun onFailure(call: Call<ApiResponse<Any?>>, t: Throwable) {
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

        fun setLocal(
            context: Context,
            value: ClockReq,
            callback: (() -> Unit)? = null
        ): Job {
            // Each call creates a new scope on Main.immediate, so the work starts without a
            // dispatch hop when already on the main thread. The callback runs on that dispatcher
            // after setTimeSheet returns, and the returned Job lets the caller join or cancel.
            return CoroutineScope(Dispatchers.Main.immediate).launch {
                DriveDb.getInstance(context).driveDao().setTimeSheet(false, value)
                callback?.invoke()
            }
        }
    }

}
