/*
 * Submits a blind-count verification code with the stored bearer token and delivers a single
 * ApiResult with an untyped payload to the callback. The flow matches the generate-for-route call.
 * After the async request returns, checkErrorCode gates interpretation. The body comes from the
 * success response or from a Gson-parsed error body. Each interpreted response is logged and sent
 * to Firebase Analytics as "api_response_<code>" before being mapped to OK, KO or a generic error.
 * Transport failures and rejected status codes both produce the network_error KO.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.blind_count

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.VerifyCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyCode {
    companion object {
        const val TAG = "VerifyCode"

        /**
         * Synchronisation ends once the call is enqueued; it does not make the asynchronous
         * callbacks below run one at a time.
         */
        @Synchronized
        fun execute(
            context: Context,
            verifyCodeReq: VerifyCodeReq,
            callback: (ApiResult<Any>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The authenticate_bearer string acts as a format pattern into which the saved token
            // is inserted to build the Authorization value.
            val authorizationToken = String.format(
                context.getString(R.string.authenticate_bearer),
                loginPreferences.authToken
            )
            RetrofitClient.api.verifyCodeBlindCount(verifyCodeReq, authorizationToken)
                .enqueue(object : Callback<ApiResponse<Any>> {
                    override fun onResponse(
                        call: Call<ApiResponse<Any>>,
                        response: Response<ApiResponse<Any>>,
                    ) {
                        // checkErrorCode calls back with a Boolean: true continues into parsing
                        // and reporting, and false immediately yields a network_error KO with a
                        // null response.
                        loginPreferences.checkErrorCode(response.code(), context) {
                            if (it) {
                                val responseData: ApiResponse<*>? =
                                    if (response.isSuccessful) response.body()
                                    else {
                                        // A non-2xx response carries its payload only in
                                        // errorBody, which is parsed into a raw ApiResponse;
                                        // absent or non-JSON content results in null rather than
                                        // an exception.
                                        response.errorBody()?.let { responseBody ->
                                            try {
                                                Gson().fromJson(
                                                    responseBody.string(),
                                                    ApiResponse::class.java
                                                )
                                            } catch (e: JsonSyntaxException) {
                                                e.printStackTrace()
                                                null
                                            }
                                        }
                                    }

                                val statusCode = response.code()
                                // Because context cannot be null here, the analytics and logging
                                // block always executes once the response is accepted.
                                context?.let {
                                    val eventName = "api_response_$statusCode"
                                    // Server errors also carry the error message in the event
                                    val eventBundle =
                                        if (statusCode != 500) {
                                            bundleOf(
                                                "code" to statusCode.toString(),
                                                "url" to response.raw().request().url().toString()
                                            )
                                        } else {
                                            val errorMessage =
                                                if (responseData is ApiResponse<*>) responseData.error?.errorMessage()
                                                    ?: "error message not found"
                                                else "un parsable body"
                                            bundleOf(
                                                "code" to statusCode.toString(),
                                                "url" to response.raw().request().url().toString(),
                                                "message" to errorMessage
                                            )
                                        }

                                    // Only the part of the URL after its last "/api" is logged, so
                                    // "…/api/blind/verify" is logged as "/blind/verify".
                                    Logger.getInstance(context)("BaseResponse",
                                        "$eventName, ${eventBundle["url"].toString().split("/api").last()}"
                                    )
                                    FirebaseAnalytics.getInstance(context)
                                        .logEvent(eventName, eventBundle)
                                }

                                // A parsed response with success true is OK with an empty message.
                                // success false gives KO with the server's message, or the generic
                                // error when error is null. With no parsed response,
                                // createGenericError supplies the result.
                                val apiResult =
                                    if (responseData is ApiResponse<*>) {
                                        // The cast to ApiResponse<Any> cannot be verified at
                                        // runtime because of erasure; it only adapts the raw Gson
                                        // result to the callback type.
                                        val apiResponse: ApiResponse<Any> =
                                            responseData as ApiResponse<Any>
                                        if (apiResponse.success) {
                                            ApiResult(ApiResultType.OK, "", apiResponse)
                                        } else {
                                            apiResponse.error?.let { apiError ->
                                                ApiResult(
                                                    ApiResultType.KO,
                                                    apiError.errorMessage(),
                                                    apiResponse
                                                )
                                            } ?: createGenericError(context)
                                        }
                                    } else createGenericError(context)
                                callback(apiResult)
                            } else callback(
                                ApiResult(
                                    ApiResultType.KO,
                                    context.getString(R.string.network_error),
                                    null
                                )
                            )
                        }
                    }

                    // With no HTTP response at all, the caller gets the same network_error KO as a
                    // rejected status. The Throwable itself is neither logged nor reported.
                    override fun onFailure(
                        call: Call<ApiResponse<Any>>,
                        t: Throwable,
                    ) {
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
