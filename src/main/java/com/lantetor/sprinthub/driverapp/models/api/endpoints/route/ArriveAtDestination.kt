/*
 * Sends the arrive-at-destination request for the signed-in driver and reduces the reply to one
 * ApiResult for the caller's callback. execute formats a bearer token from LoginPreferences,
 * enqueues the Retrofit call, and on a response passes the status code to checkErrorCode. Only
 * when that yields true is the body parsed, logged to Logger and Firebase Analytics, and mapped to
 * OK or KO. setLocal separately clears the active route from the local Drive database; neither
 * method calls the other, so the caller picks the order.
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
import com.lantetor.sprinthub.driverapp.models.request.ArriveAtDestinationReq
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
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ArriveAtDestination {

    companion object {
        const val TAG = "ArriveAtDestination"

        /**
         * The companion-object lock covers only building and enqueuing the call; the handlers run
         * later outside it, so overlapping requests can finish in any order.
         */
        @Synchronized
        fun execute(context: Context, arriveAtDestinationReq: ArriveAtDestinationReq,
                    callback: (ApiResult<ApiResponse<Any>>) -> Unit) {

            val loginPref = LoginPreferences.getInstance(context)
            // The authenticate_bearer resource is a format template filled with the stored
            // authToken and passed to the API call.
            val token =
                String.format(context.getString(R.string.authenticate_bearer), loginPref.authToken)
            val runAddressInfoCall =
                RetrofitClient.api.arriveAtDestination(arriveAtDestinationReq, token)
            // enqueue returns at once; exactly one of onResponse or onFailure runs later.
            runAddressInfoCall.enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>
                ) {
                    // a false flag is reported to the caller as a network error
                    loginPref.checkErrorCode(response.code(), context) {
                        if (it) {

                            // Typed as Any because it holds either the converted success body or
                            // the raw ApiResponse that Gson builds from the error body.
                            var responseBody: Any? = null
                            // isSuccessful means a 2xx code; body() may still be null, which ends
                            // in the generic error.
                            if (response.isSuccessful) {
                                // OK
                                responseBody = response.body()
                            } else {
                                when (response.code()) {
                                    else -> {
                                        // Any error
                                        val eb: ResponseBody? = response.errorBody()
                                        if (eb != null) {
                                            try {
                                                val errorResponse: String = eb.string()
                                                responseBody = Gson().fromJson(
                                                    errorResponse, ApiResponse::class.java
                                                )
                                            } catch (e: JsonSyntaxException) {
                                                // A malformed error body is only printed;
                                                // responseBody stays null and the result becomes the
                                                // generic error.
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                }
                            }

                            val code = response.code()
                            if (context != null) {
                                val event = "api_response_$code"
                                // Only a 500 adds a message: the parsed error text, 'error message
                                // not found' when the ApiResponse has no error, or 'un parsable
                                // body' when nothing parsed into an ApiResponse.
                                val bundle = if (code != 500) {
                                    bundleOf(
                                        "code" to code.toString(), "url" to response.raw().request().url().toString()
                                    )
                                } else {
                                    bundleOf(
                                        "code" to code.toString(),
                                        "url" to response.raw().request().url().toString(),
                                        "message" to (if (responseBody is ApiResponse<*>) responseBody.error?.errorMessage()
                                            ?: "error message not found"
                                        else "un parsable body")
                                    )
                                }
                                val logger = Logger.getInstance(context)
                                // Logs the event plus the URL text after its last '/api', so code
                                // 400 with a URL path of /api/route/arrive gives
                                // 'api_response_400, /route/arrive'; a URL without '/api' is
                                // logged whole.
                                logger.invoke(
                                    "BaseResponse", "$event, " + bundle.get("url").toString().split("/api").last()
                                )
                                FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
                            }

                            // success true gives OK with an empty message; success false with an
                            // error gives KO with that message; a missing error, a null body or a
                            // non-ApiResponse value gives createGenericError.
                            val apiResponse: ApiResult<ApiResponse<Any>> = responseBody?.let {
                                if (it is ApiResponse<*>) {
                                    @Suppress("UNCHECKED_CAST")
                                    val apiResponseBody = it as ApiResponse<Any>

                                    if (apiResponseBody.success) {
                                        ApiResult(ApiResultType.OK, "", apiResponseBody)
                                    } else {
                                        val apiError = apiResponseBody.error
                                        if (apiError != null) {
                                            ApiResult(ApiResultType.KO, apiError.errorMessage(), apiResponseBody)
                                        } else {
                                            createGenericError(context)
                                        }
                                    }
                                } else {
                                    createGenericError(context)
                                }
                            } ?: run {
                                createGenericError(context)
                            }

                            callback(apiResponse)
                        } else {
                            val disconnectionCallback = ApiResult<ApiResponse<Any>>(
                                ApiResultType.KO, context.getString(R.string.network_error), null
                            )
                            callback(disconnectionCallback)
                        }
                    }
                }

                // No HTTP response was obtained, so no analytics event is logged and the callback
                // gets the same KO as a false code check.
                override fun onFailure(
                    call: Call<ApiResponse<Any>>, t: Throwable
                ) {
                    val disconnectionCallback = ApiResult<ApiResponse<Any>>(
                        ApiResultType.KO,
                        context.getString(R.string.network_error), null
                    )
                    callback(disconnectionCallback)
                }
            })
        }

        /**
         * Removes the active route from the local database, then runs the optional callback; the
         * returned Job lets the caller wait on or cancel the work.
         */
        fun setLocal(context: Context, callback: (() -> Unit)? = null): Job {
            // Main.immediate runs the body without dispatching when already on the main thread;
            // the scope is created per call, so the returned Job is its only handle.
            return CoroutineScope(Dispatchers.Main.immediate).launch {
                val dao = DriveDb.getInstance(context).driveDao()
                dao.removeActiveRoute()
                callback?.invoke()
            }
        }
    }
}
