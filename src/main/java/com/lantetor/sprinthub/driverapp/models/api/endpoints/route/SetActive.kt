/*
 * Sends a request to mark a route active on the server and turns the reply into an ApiResult for
 * the caller; it can also clear the locally stored active route. execute builds a bearer header
 * from the stored auth token and enqueues the Retrofit call. On a reply, the status code goes
 * first to LoginPreferences.checkErrorCode, and only when that reports handled is the body parsed,
 * the code logged and sent to Firebase Analytics, and the result mapped to OK or KO. Transport
 * failures and unhandled codes both reach the callback as a KO carrying the network error string.
 * setLocal works only on the local database and makes no network call.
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
import com.lantetor.sprinthub.driverapp.models.request.SetActiveReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetActive {

    companion object {

        const val TAG = "SetActive"

        /**
         * Removes the active route from the local DriveDb and then runs the optional callback. The
         * returned Job lets the caller wait on or cancel the work. The callback runs only after
         * removeActiveRoute returns, and not at all if that call throws.
         */
        fun setLocal(
            context: Context,
            callback: (() -> Unit)? = null
        ): Job {
            // Main.immediate runs the block straight away when the caller is already on the main
            // thread, instead of posting it for later.
            return CoroutineScope(Dispatchers.Main.immediate).launch {
                DriveDb.getInstance(context = context).driveDao().removeActiveRoute()
                callback?.invoke()
            }
        }

        /**
         * The lock is held only while the call is built and enqueued; the reply arrives later
         * through the Retrofit callback, outside the lock.
         */
        @Synchronized
        fun execute(
            context: Context,
            routeSetActive: SetActiveReq,
            callback: (ApiResult<ApiResponse<Any>>) -> Unit
        ) {
            val loginPref = LoginPreferences.getInstance(context)
            // The authenticate_bearer string resource is used as a format pattern, and the stored
            // token is filled into it.
            val bearer = String.format(context.getString(R.string.authenticate_bearer), loginPref.authToken)
            val call: Call<ApiResponse<Any>> =
                RetrofitClient.api.routeSetActive(routeSetActive, bearer)
            call.enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    // Every reply goes through checkErrorCode first, whatever its status. A false
                    // handled value skips parsing, logging and analytics entirely.
                    loginPref.checkErrorCode(response.code(), context) { handled ->
                        if (handled) {
                            // On a 2xx reply Retrofit has already converted the body. Otherwise
                            // the raw error body is parsed with Gson into the same envelope type.
                            // Malformed JSON gives null, and Gson also returns null when there is
                            // no error body, so both cases end in the generic error below.
                            val result: Any? = if (response.isSuccessful) {
                                response.body()
                            } else {
                                try {
                                    Gson().fromJson(response.errorBody()?.string(), ApiResponse::class.java)
                                } catch (e: JsonSyntaxException) {
                                    e.printStackTrace()
                                    null
                                }
                            }
                            // Each handled reply is logged and reported as an analytics event
                            // named after its status code, for example api_response_404.
                            response.code().let { code ->
                                context?.let {
                                    val key = "api_response_$code"
                                    val bundle = when (code) {
                                        // Only a 500 reply adds a message to the bundle. It holds
                                        // the server's error text, a fixed placeholder when the
                                        // envelope has no error, or another placeholder when the
                                        // body could not be parsed.
                                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                                            val message = if (result is ApiResponse<*>) {
                                                result.error?.errorMessage() ?: "error message not found"
                                            } else {
                                                "un parsable body"
                                            }
                                            bundleOf(
                                                "code" to code.toString(),
                                                "url" to response.raw().request().url().toString(),
                                                "message" to message
                                            )
                                        }
                                        else -> bundleOf(
                                            "code" to code.toString(),
                                            "url" to response.raw().request().url().toString()
                                        )
                                    }
                                    // The log keeps only the part of the URL after its last /api,
                                    // so a URL ending in /api/v1/route logs /v1/route.
                                    Logger.getInstance(context = context)(
                                        "BaseResponse",
                                        "$key, ${bundle["url"].toString().split("/api").last()}"
                                    )
                                    FirebaseAnalytics.getInstance(context).logEvent(key, bundle)
                                }
                            }
                            // A successful envelope gives OK with its data. An unsuccessful one
                            // that has an error object gives KO with that message and the data.
                            // Anything else, null included, falls back to createGenericError.
                            callback.invoke(
                                when (result) {
                                    null -> createGenericError(context)
                                    is ApiResponse<*> -> if (result.success) {
                                        ApiResult(
                                            type = ApiResultType.OK,
                                            errorMessage = "",
                                            data = result as ApiResponse<Any>
                                        )
                                    } else {
                                        result.error?.let { error ->
                                            ApiResult(
                                                type = ApiResultType.KO,
                                                errorMessage = error.errorMessage(),
                                                data = result as ApiResponse<Any>
                                            )
                                        } ?: createGenericError(context)
                                    }
                                    else -> createGenericError(context)
                                }
                            )
                        } else {
                            // When checkErrorCode reports the code as not handled, the caller gets
                            // the network error text and no data.
                            callback.invoke(
                                ApiResult(
                                    type = ApiResultType.KO,
                                    errorMessage = context?.getString(R.string.network_error),
                                    data = null
                                )
                            )
                        }
                    }
                }

                // Called when no HTTP reply arrived at all; the throwable is not inspected, and
                // the result matches the unhandled-code case.
                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    callback.invoke(
                        ApiResult(
                            type = ApiResultType.KO,
                            errorMessage = context?.getString(R.string.network_error),
                            data = null
                        )
                    )
                }
            })
        }

    }

}
