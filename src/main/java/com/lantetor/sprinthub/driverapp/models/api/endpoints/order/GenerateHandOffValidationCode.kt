/*
 * Requests a hand-off validation code from the server through Retrofit, authorised with a bearer
 * token built from the stored auth token. LoginPreferences.checkErrorCode vets the HTTP status
 * first. The body, or the parsed error body, is then turned into an ApiResponse, an analytics
 * event is logged per status code, and an OK or KO ApiResult is passed to the callback. The
 * Retrofit call is typed with an untyped payload, and the final result is cast to the String-typed
 * result that callers declare.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.order

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.GenerateHandoffValidationCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GenerateHandOffValidationCode {

    companion object {
        const val TAG = "GenerateHandOffValidationCode"

        /**
         * Only the request setup and queuing are serialized; the asynchronous response handling
         * runs after the lock is released.
         */
        @Synchronized
        fun execute(
            context: Context,
            generateHandOffValidationCodeReq: GenerateHandoffValidationCodeReq,
            callback: (ApiResult<ApiResponse<String>>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            val token = String.format(
                context.getString(R.string.authenticate_bearer),
                loginPreferences.authToken
            )

            // The call's response type is ApiResponse<Any>, so the data payload is not bound to
            // any particular type while it is handled here.
            RetrofitClient.api
                .generateHandOffValidationCode(generateHandOffValidationCodeReq, token)
                .enqueue(object : Callback<ApiResponse<Any>> {
                    override fun onResponse(
                        call: Call<ApiResponse<Any>>,
                        response: Response<ApiResponse<Any>>
                    ) {
                        // When checkErrorCode reports false for the status code, the parsed body
                        // is skipped and the caller receives the network error result.
                        loginPreferences.checkErrorCode(
                            response.code(),
                            context
                        ) { success ->
                            if (success) {
                                // A 2xx status uses the body directly, which may be null. Other
                                // statuses parse the error body with Gson, and a missing or
                                // malformed body leaves result null.
                                val result = if (response.isSuccessful) {
                                    response.body()
                                } else {
                                    val gson = Gson()
                                    var error: ApiResponse<Any>? = null
                                    val errorBody = response.errorBody()
                                    if (errorBody != null) {
                                        try {
                                            // The raw ApiResponse class is passed to Gson, so the
                                            // cast to ApiResponse<Any> checks nothing about the
                                            // payload.
                                            @Suppress("UNCHECKED_CAST")
                                            error = gson.fromJson(
                                                errorBody.string(),
                                                ApiResponse::class.java
                                            ) as ApiResponse<Any>?
                                        } catch (e: JsonSyntaxException) {
                                            e.printStackTrace()
                                        }
                                    }
                                    error
                                }

                                val code = response.code()
                                // The event name carries the status code, e.g. 503 gives
                                // "api_response_503", with the code and full request URL as
                                // parameters.
                                context?.let { ctx ->
                                    val eventName = "api_response_$code"
                                    val params = when (code) {
                                        // A 500 also records a message: the error's message,
                                        // "error message not found" when there is no error object,
                                        // or "un parsable body" when result is null.
                                        500 -> {
                                            val errorMessage = if (result != null) {
                                                result.error?.errorMessage()
                                                    ?: "error message not found"
                                            } else {
                                                "un parsable body"
                                            }
                                            bundleOf(
                                                "code" to code.toString(),
                                                "url" to response.raw().request().url().toString(),
                                                "message" to errorMessage
                                            )
                                        }
                                        else -> {
                                            bundleOf(
                                                "code" to code.toString(),
                                                "url" to response.raw().request().url().toString()
                                            )
                                        }
                                    }

                                    Logger.getInstance(ctx)("BaseResponse", "$eventName, ${params["url"].toString().split("/api").last()}")
                                    FirebaseAnalytics.getInstance(ctx)
                                        .logEvent(eventName, params)
                                }

                                // A body with success true gives OK with an empty message. Success
                                // false with an error object gives KO with its message, and
                                // anything else gives the generic error.
                                val finalResponse = if (result != null) {
                                    if (result.success) {
                                        ApiResult(ApiResultType.OK, "", result)
                                    } else {
                                        result.error?.let {
                                            ApiResult(ApiResultType.KO, it.errorMessage(), result)
                                        } ?: createGenericError(context)
                                    }
                                } else {
                                    createGenericError(context)
                                }
                                // Generic types are erased, so this cast is not checked at
                                // runtime; the payload's type is only checked where a caller reads
                                // it as a String.
                                @Suppress("UNCHECKED_CAST")
                                callback(finalResponse as ApiResult<ApiResponse<String>>)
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

                    // Transport failures skip checkErrorCode and analytics and report KO with the
                    // network_error text and a null payload.
                    override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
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
