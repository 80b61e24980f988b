/*
 * Sends a custom pickup request with the saved login token and hands one ApiResult to the caller's
 * callback. execute builds the authorization header, enqueues the Retrofit call and returns at
 * once. onResponse then reads the success body, or the Gson-parsed error body, logs the HTTP code
 * to the Logger and Firebase Analytics, and maps the body to OK, KO or a generic error. onFailure
 * answers transport failures with KO and the network error text. @Synchronized only guards header
 * building and enqueuing, not the later callback.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.warehouse

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.CustomPickupReq
import com.lantetor.sprinthub.driverapp.models.response.PickupRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomPickup {
    companion object {
        const val TAG: String = "Pickup"

        @Synchronized
        fun execute(
            context: Context,
            warehousePickup: CustomPickupReq,
            callback: (result: ApiResult<ApiResponse<PickupRes>>) -> Unit
        ) {
            val preferences = LoginPreferences.getInstance(context)
            // The token is read from LoginPreferences on every call, so a new login applies to the
            // next request.
            val token =  String.format(context.getString(R.string.authenticate_bearer), preferences.authToken)
            RetrofitClient.api.customPickUp(warehousePickup, token).enqueue(object :
                Callback<ApiResponse<PickupRes>> {
                override fun onResponse(call: Call<ApiResponse<PickupRes>>, response: Response<ApiResponse<PickupRes>>) {

                    val body = if (response.isSuccessful) {
                        response.body()
                    } else {
                        // A null error body makes bodyString null, which Gson turns into a null
                        // result, and malformed JSON is caught as null; both end in the generic
                        // error below.
                        try {
                            val bodyString = response.errorBody()?.string()
                            Gson().fromJson(bodyString, ApiResponse::class.java)
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                            null
                        }
                    }

                    val code = response.code()
                    context?.let {
                        val event = "api_response_$code"
                        // Only status 500 adds a message parameter, with fixed fallback text when
                        // the error or the whole body is missing.
                        val params = if (code != 500) {
                            bundleOf(
                                "code" to code.toString(),
                                "url" to response.raw().request().url().toString()
                            )
                        } else {
                            val errorText = if (body is ApiResponse<*>) {
                                body.error?.errorMessage() ?: "error message not found"
                            } else {
                                "un parsable body"
                            }
                            bundleOf(
                                "code" to code.toString(),
                                "url" to response.raw().request().url().toString(),
                                "message" to errorText
                            )
                        }
                        // Logs only the part after the last "/api", so ".../api/v1/pickup" becomes
                        // "/v1/pickup"; a URL without "/api" is logged whole.
                        Logger.getInstance(context).invoke("BaseResponse", "$event, ${params["url"].toString().split("/api").last()}")
                        FirebaseAnalytics.getInstance(context).logEvent(event, params)
                    }

                    // The outcome follows the body's success flag, not the HTTP status. A 4xx body
                    // with success true still yields OK, and success false with no error object
                    // becomes the generic error.
                    val result = if (body != null) {
                        if (body is ApiResponse<*>) {
                            val b = body as ApiResponse<PickupRes>
                            if (b.success) {
                                ApiResult<ApiResponse<PickupRes>>(ApiResultType.OK, "", b)
                            } else if (b.error != null) {
                                ApiResult(ApiResultType.KO, b.error.errorMessage(), b)
                            } else {
                                createGenericError(context)
                            }
                        } else {
                            createGenericError(context)
                        }
                    } else {
                        createGenericError(context)
                    }

                    callback.invoke(result)
                }

                // Retrofit reaches this on connection or conversion failures. No analytics event
                // is logged, and the result carries only the network error text with no payload.
                override fun onFailure(call: Call<ApiResponse<PickupRes>>, t: Throwable) {
                    val result = ApiResult<ApiResponse<PickupRes>>(
                        ApiResultType.KO,
                        context.getString(R.string.network_error),
                        null
                    )
                    callback.invoke(result)
                }
            })
        }
    }
}
