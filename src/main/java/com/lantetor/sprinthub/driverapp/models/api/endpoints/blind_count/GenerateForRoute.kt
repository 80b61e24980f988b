/*
 * Sends a blind-count "generate for route" request authorised with the stored token, and turns
 * whatever comes back into one ApiResult for the caller's callback. The request is enqueued
 * asynchronously. Its HTTP status first goes through LoginPreferences.checkErrorCode, whose
 * Boolean decides whether the body is read at all. A readable response is taken from the success
 * body or, for non-2xx codes, from the error body parsed with Gson. Every read response is also
 * written to the Logger and recorded as a Firebase Analytics event before the result is mapped to
 * OK or KO.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.blind_count

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.GenerateForRouteReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GenerateForRoute {
    companion object {
        const val TAG = "GenerateForRoute"

        /**
         * The lock covers only building the header and enqueueing; Retrofit runs the callbacks
         * later on another thread, so responses of overlapping calls are not serialised by it.
         */
        @Synchronized
        fun execute(
            context: Context,
            generateForRouteReq: GenerateForRouteReq,
            callback: (ApiResult<ApiResponse<String>>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The token is substituted into the authenticate_bearer resource, which serves as the
            // format pattern for the Authorization header value.
            val authorizationToken = String.format(
                context.getString(R.string.authenticate_bearer),
                loginPreferences.authToken
            )
            RetrofitClient.api.generateForRouteBlindCount(generateForRouteReq, authorizationToken)
                .enqueue(object : Callback<ApiResponse<String>> {
                    override fun onResponse(
                        call: Call<ApiResponse<String>>,
                        response: Response<ApiResponse<String>>,
                    ) {
                        // Only when the lambda receives true is the response interpreted; false
                        // skips parsing and analytics and delivers a KO carrying the network_error
                        // string.
                        loginPreferences.checkErrorCode(response.code(), context) {
                            if (it) {
                                val responseData: ApiResponse<*>? =
                                    if (response.isSuccessful) response.body()
                                    else {
                                        // For non-2xx codes Retrofit leaves body() null, so the
                                        // server's JSON is read from errorBody instead; a missing
                                        // error body or malformed JSON both leave responseData
                                        // null.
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
                                // context is a non-null parameter, so this block runs for every
                                // response that reaches this branch.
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

                                    // The log keeps only what follows the last "/api" in the URL,
                                    // e.g. "…/api/blind/generate" becomes "/blind/generate"; a URL
                                    // without "/api" is logged whole.
                                    Logger.getInstance(context)("BaseResponse",
                                        "$eventName, ${eventBundle["url"].toString().split("/api").last()}"
                                    )
                                    FirebaseAnalytics.getInstance(context)
                                        .logEvent(eventName, eventBundle)
                                }

                                // The mapping runs in this order: parsed with success true gives
                                // OK with an empty message; parsed with success false gives KO
                                // with the server message, or the generic error if error is null;
                                // anything unparsed gives the generic error.
                                val apiResult =
                                    if (responseData is ApiResponse<*>) {
                                        val apiResponse: ApiResponse<String> =
                                            responseData as ApiResponse<String>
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

                    // A call that gets no HTTP response yields the same KO as a rejected status
                    // code, so the caller cannot tell the two apart, and the Throwable goes
                    // nowhere.
                    override fun onFailure(
                        call: Call<ApiResponse<String>>,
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
