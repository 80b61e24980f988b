/*
 * Sends an ETA error code to the server for validation and maps the reply to an ApiResult. execute
 * attaches a bearer token built from LoginPreferences and enqueues the Retrofit call. The reply
 * passes through checkErrorCode, then the body, or the parsed error body on a non-2xx status, is
 * logged to Logger and FirebaseAnalytics and turned into an OK or KO result for the callback;
 * transport failures give a KO network error instead.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.order

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.ValidateEtaErrorCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ValidateEtaErrorCode {
    companion object {
        const val TAG = "ValidateEtaErrorCode"

        /**
         * The lock covers building and enqueuing only; the caller's callback runs later, when
         * Retrofit delivers the reply.
         */
        @Synchronized
        fun execute(
            context: Context,
            validateEtaErrorCodeReq: ValidateEtaErrorCodeReq,
            callback: (ApiResult<Any>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)

            // The authenticate_bearer resource is used as a format string with the saved authToken
            // inserted into it.
            val token = String.format(
                context.getString(R.string.authenticate_bearer),
                loginPreferences.authToken
            )

            RetrofitClient.api.validateEtaErrorCode(
                validateEtaErrorCodeReq,
                token
            ).enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    // The lambda's flag decides the path: true parses and maps the reply, false
                    // discards it and reports network_error just like onFailure.
                    loginPreferences.checkErrorCode(
                        response.code(),
                        context
                    ) { code403ShowError ->

                        if (code403ShowError) {
                            val responseBody = if (response.isSuccessful) {
                                response.body()
                            } else {
                                // Non-2xx replies keep their error JSON in errorBody, so it is
                                // decoded with a fresh Gson into a raw ApiResponse; a missing
                                // error body leaves responseBody null.
                                response.errorBody()?.let { errorBody ->
                                    try {
                                        val gson = Gson()
                                        gson.fromJson(
                                            errorBody.string(),
                                            ApiResponse::class.java
                                        )
                                    } catch (exception: JsonSyntaxException) {
                                        // Malformed error JSON is printed and turned into null
                                        // rather than thrown, so the caller still receives a
                                        // result.
                                        exception.printStackTrace()
                                        null
                                    }
                                }
                            }

                            val statusCode = response.code()
                            val event = "api_response_$statusCode"
                            // Analytics are sent for every reply that passes checkErrorCode, keyed
                            // by status; a 404, for example, logs api_response_404 with only code
                            // and url.
                            val analyticsBundle = when (statusCode){
                                HttpURLConnection.HTTP_INTERNAL_ERROR -> bundleOf(
                                    "code" to statusCode.toString(),
                                    "url" to response.raw().request().url().toString(),
                                    "message" to responseBody.let{
                                        // A parsed body lacking an error object reports error
                                        // message not found; a null body reports un parsable body.
                                        if(it is ApiResponse<*> )
                                            it.error?.errorMessage() ?: "error message not found"
                                        else
                                            "un parsable body"
                                    }
                                )
                                else -> bundleOf(
                                    "code" to statusCode.toString(),
                                    "url" to response.raw().request().url().toString()
                                )
                            }
                            // Splitting on /api and keeping the last piece logs only the endpoint
                            // path, not the host.
                            Logger.getInstance(context).invoke("BaseResponse" , "${event}, ${analyticsBundle.get("url").toString().split("/api").last()}")
                            FirebaseAnalytics.getInstance(context).logEvent(
                                event,
                                analyticsBundle
                            )

                            val apiResult =
                                if (responseBody != null) {

                                    if (responseBody is ApiResponse<*>) {

                                        // A body that parsed but reports success false still
                                        // reaches the KO branch below, carrying the body as data.
                                        if (responseBody.success) {
                                            ApiResult(
                                                ApiResultType.OK,
                                                "",
                                                responseBody

                                            )
                                        } else {
                                            val error = responseBody.error

                                            // With no error object there is no message to show, so
                                            // the generic error from createGenericError is used
                                            // instead.
                                            error?.let {
                                                ApiResult(
                                                    ApiResultType.KO,
                                                    error.errorMessage(),
                                                    responseBody
                                                )

                                            } ?: createGenericError(context)
                                        }

                                    } else {
                                        createGenericError(context)
                                    }

                                } else {
                                    createGenericError(context)
                                }


                            callback(apiResult)
                        }else
                        callback(
                            ApiResult(
                                type = ApiResultType.KO,
                                errorMessage = context.getString(R.string.network_error),
                                data = null
                            )
                        )
                    }
                }

                // Retrofit reports transport and conversion failures here; the throwable is not
                // inspected, so every failure yields the same network_error message.
                override fun onFailure(
                    call: Call<ApiResponse<Any>>,
                    t: Throwable
                ) {
                    callback(
                        ApiResult(
                            type = ApiResultType.KO,
                            errorMessage = context.getString(R.string.network_error),
                            data = null
                        )
                    )
                }
            })
        }


    }
}
