/*
 * Sends a change-sort-order request for a route and turns the reply into one ApiResult for the
 * caller's callback. execute formats the bearer token from LoginPreferences, enqueues the Retrofit
 * call, and in onResponse lets checkErrorCode decide whether the body is read at all. A passing
 * response is parsed from the success or error body and reported to Logger and Firebase Analytics
 * under an api_response_<code> event. It is then mapped to OK, to KO with the server's message, or
 * to the generic error; transport failures and a failed check both become a KO with network_error.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.route

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.ChangeSortOrderReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangeSortOrder {

    companion object {
        const val TAG = "ChangeSortOrder"

        /**
         * Synchronized on the companion object, which serialises only the enqueue step, not the
         * asynchronous handling of the reply.
         */
        @Synchronized
        fun execute(
            context: Context, changeSortOrderReq: ChangeSortOrderReq, callback: (ApiResult<ApiResponse<Any>>) -> Unit
        ) {

            val loginPref = LoginPreferences.getInstance(context)
            // The token is rebuilt from authToken on each call, so a changed stored value is used
            // by the next request.
            val token =
                String.format(context.getString(R.string.authenticate_bearer), loginPref.authToken)
            val runAddressInfoCall =
                RetrofitClient.api.changeSortOrderRoute(changeSortOrderReq, token)
            runAddressInfoCall.enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>
                ) {
                    // a false flag is reported to the caller as a network error
                    loginPref.checkErrorCode(response.code(), context) {
                        if (it) {

                            // Stays null unless a body converts or the error body parses; every
                            // null path ends in createGenericError below.
                            var responseBody: Any? = null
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
                                                // The error stream is read once into a String; Gson
                                                // then builds an untyped ApiResponse from it.
                                                val errorResponse: String = eb.string()
                                                responseBody = Gson().fromJson(
                                                    errorResponse, ApiResponse::class.java
                                                )
                                            } catch (e: JsonSyntaxException) {
                                                // A parse failure is only printed, leaving
                                                // responseBody null.
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                }
                            }

                            val code = response.code()
                            if (context != null) {
                                val event = "api_response_$code"
                                // For any code but 500 the bundle holds just code and url; a 500
                                // also records the error message, or a placeholder when the body
                                // lacks one or did not parse.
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
                                // Only the URL text after the last '/api' is logged, for example
                                // '/route/sort' from a path of /api/route/sort.
                                logger.invoke(
                                    "BaseResponse", "$event, " + bundle.get("url").toString().split("/api").last()
                                )
                                FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
                            }

                            val apiResponse: ApiResult<ApiResponse<Any>> = responseBody?.let {
                                if (it is ApiResponse<*>) {
                                    // The cast is unchecked: ApiResponse<*> is treated as
                                    // ApiResponse<Any> without inspecting its payload.
                                    @Suppress("UNCHECKED_CAST") val apiResponseBody = it as ApiResponse<Any>

                                    if (apiResponseBody.success) {
                                        ApiResult(ApiResultType.OK, "", apiResponseBody)
                                    } else {
                                        val apiError = apiResponseBody.error
                                        if (apiError != null) {
                                            // A failed call with an error object keeps its message
                                            // and the parsed body for the caller.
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

                            // Each response that passes the code check reaches the callback
                            // exactly once here.
                            callback(apiResponse)
                        } else {
                            val disconnectionCallback = ApiResult<ApiResponse<Any>>(
                                ApiResultType.KO, context.getString(R.string.network_error), null
                            )
                            callback(disconnectionCallback)
                        }
                    }
                }

                // Covers failures with no HTTP response; nothing is logged to analytics, and the
                // caller sees the same KO as a failed code check.
                override fun onFailure(
                    call: Call<ApiResponse<Any>>, t: Throwable
                ) {
                    val disconnectionCallback = ApiResult<ApiResponse<Any>>(
                        ApiResultType.KO,
                        context.getString(R.string.network_error),
                        null
                    )
                    callback(disconnectionCallback)
                }
            })
        }
    }
}
