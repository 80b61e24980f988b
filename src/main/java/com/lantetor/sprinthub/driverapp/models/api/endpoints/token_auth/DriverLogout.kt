/*
 * Ends the driver's session on the server by sending the stored auth token as a bearer header and
 * reporting the outcome to a callback. The token is read from LoginPreferences and inserted into a
 * format string from resources just before the call is enqueued. The reply is decoded from the
 * body or, when the status is not 2xx, from the error body. It is logged and sent to Firebase
 * Analytics under its status code. It then becomes an ApiResult whose payload type is Any, since
 * no particular response data is expected. A network failure gives KO with the network error text.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.token_auth

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DriverLogout {
    companion object{
        const val TAG: String = "DriverLogout"


        /**
         * The lock is released once the call is enqueued; it does not make the logout and its
         * callback a single step.
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (result: ApiResult<ApiResponse<Any>>) -> Unit
        ) {

            // The token is read at call time, so logout sends whatever token is stored at that
            // moment.
            val driverSessionPreferences = LoginPreferences.getInstance(context)

            val bearerHeaderFormat: String = context.getString(R.string.authenticate_bearer)
            // The stored token is substituted into the authenticate_bearer format string, and the
            // result is the header value sent to driverLogout.
            val bearerHeader = String.format(bearerHeaderFormat, driverSessionPreferences.authToken)

            RetrofitClient.api.driverLogout(
                bearerHeader
            ).enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    // Remains null if the reply cannot be decoded, which leads to the generic
                    // error.
                    var baseResult: ApiResponse<Any>? = null

                    if (response.isSuccessful) {
                        baseResult = response.body()
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                // A rejected logout is read with the raw ApiResponse class so its
                                // success flag and error can be checked; malformed JSON is printed
                                // and ignored.
                                baseResult = Gson().fromJson(errorBody.string(), ApiResponse::class.java) as ApiResponse<Any>?
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    val code = response.code()
                    context?.let {
                        val eventName = "api_response_$code"

                        val params = when (code) {
                            500 -> {
                                // The message is added only for status 500, taken from the error
                                // object when the body could be read.
                                val errorMsg = if (baseResult == null) "un parsable body"
                                    else baseResult.error?.errorMessage() ?: "error message not found"

                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString(),
                                    "message" to errorMsg
                                )
                            }

                            else -> {
                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString()
                                )
                            }
                        }

                        // Only the URL part after the last "/api" is logged, e.g.
                        // ".../api/driver/logout" gives "/driver/logout".
                        Logger.getInstance(context)(
                            "BaseResponse",
                            eventName + ", " + params["url"].toString().split("/api").last()
                        )
                        FirebaseAnalytics.getInstance(context).logEvent(eventName, params)
                    }

                    // A body flagged successful is OK regardless of its error field; a failed body
                    // without an error object falls back to the generic error.
                    val commonResult =
                        if (baseResult != null) {
                            if (baseResult.success) {
                                ApiResult(ApiResultType.OK, "", baseResult)
                            } else {
                                when(val error = baseResult.error) {
                                    null -> createGenericError(context)
                                    else -> ApiResult(ApiResultType.KO, error.errorMessage(), baseResult)
                                }
                            }
                        } else {
                            createGenericError(context)
                        }

                    callback(commonResult)
                }

                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    // The throwable is not examined, and the caller gets the localized network
                    // error text with no payload.
                    val networkError = context.getString(R.string.network_error)

                    val result = ApiResult(
                        ApiResultType.KO,
                        networkError,
                        null
                    )
                    callback(result)
                }
            })
        }
    }


}
