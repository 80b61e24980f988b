/*
 * Sends a SendCacheDataReq to the server with the stored auth token and hands the outcome to the
 * caller as an ApiResult. The Retrofit call runs asynchronously: its response first goes through
 * LoginPreferences.checkErrorCode, then the body is taken from the success payload or parsed from
 * the error body, an analytics event is logged, and the body is mapped to OK, to KO with the
 * server's message, or to a generic error. A transport failure and a negative checkErrorCode
 * outcome both give a KO result carrying the network error string.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.SendCacheDataReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendCacheData {

    companion object {
        const val TAG = "SendCacheData"

        /**
         * The lock only covers building and enqueueing the call; the response is handled later in
         * Retrofit's callback, outside it.
         */
        @Synchronized
        fun execute(context: Context, data: SendCacheDataReq, callback: (ApiResult<Any>) -> Unit) {

            val loginPreferences = LoginPreferences.getInstance(context)
            // The header value comes from the authenticate_bearer resource used as a format
            // string, with the stored token inserted.
            val token = String.format(context.getString(R.string.authenticate_bearer), loginPreferences.authToken)

            RetrofitClient.api.sendCacheData(data, token).enqueue(object :
                Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    // The HTTP code is checked first; when the continuation reports false, no body
                    // is read and the caller gets a KO network error.
                    loginPreferences.checkErrorCode(response.code(), context) { success ->
                        if (success) {
                            var body: Any? = null

                            if (response.isSuccessful) {
                                body = response.body()
                            } else {

                                // An unsuccessful response's error body is read as a string and
                                // then re-parsed as ApiResponse; if the JSON is malformed, body
                                // keeps the raw string, which later maps to a generic error and to
                                // "un parsable body" in analytics.
                                response.errorBody()?.let {
                                    try {
                                        body = it.string()
                                        body = Gson().fromJson(
                                            body.toString(),
                                            ApiResponse::class.java
                                        )
                                    } catch (e: JsonSyntaxException) {
                                        e.printStackTrace()
                                    }
                                }

                            }

                            // Firebase log event
                            val code = response.code()
                            context?.let {
                                // For example, a 404 response produces the event
                                // "api_response_404".
                                val eventName = "api_response_$code"
                                // Only a 500 response adds a message entry to the event.
                                val bundle: Bundle = if (code != 500) {
                                    bundleOf(
                                        "code" to code.toString(),
                                        "url" to response.raw().request().url().toString()
                                    )
                                } else {
                                    val errorMessage = if (body is ApiResponse<*>) {
                                        val errorBody = body as ApiResponse<Any>
                                        // The fallback text is used when error is null or when
                                        // errorMessage() returns null.
                                        errorBody.error?.errorMessage().let {
                                            it ?: "error message not found"
                                        }
                                    } else "un parsable body"
                                    bundleOf(
                                        "code" to code.toString(),
                                        "url" to response.raw().request().url().toString(),
                                        "message" to errorMessage
                                    )
                                }

                                // The logged path is whatever follows the last "/api" in the URL,
                                // so ".../api/driver/cache" logs "/driver/cache"; a URL without
                                // "/api" is logged whole.
                                Logger.getInstance(context).invoke("BaseResponse", "$eventName, ${bundle["url"].toString().split("/api").last()}")
                                FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
                            }


                            // A null body or a body that is not an ApiResponse falls through to
                            // createGenericError.
                            val apiResult: ApiResult<Any> =
                                if (body != null) {
                                    if (body is ApiResponse<*>) {
                                        val baseResponse = body as ApiResponse<Any>
                                        if (baseResponse.success)
                                            ApiResult(ApiResultType.OK, "", body)
                                        else {
                                            // A failed response with no error object also becomes
                                            // a generic error.
                                            baseResponse.error?.let {
                                                ApiResult(
                                                    ApiResultType.KO,
                                                    it.errorMessage(),
                                                    body
                                                )
                                            }
                                                ?: createGenericError(context)
                                        }
                                    } else createGenericError(context)
                                } else createGenericError(context)
                            callback(apiResult)

                        } else {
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

                // Reached when no HTTP response arrives at all, so there is no code to check or
                // event to log.
                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable?) {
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
    }
}
