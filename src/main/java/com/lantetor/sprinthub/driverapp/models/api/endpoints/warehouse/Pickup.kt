/*
 * Posts a standard warehouse pickup request and reports the outcome to the caller through a
 * callback. The flow matches CustomPickup: execute reads the auth token, formats the bearer header
 * and enqueues the Retrofit request. The anonymous Callback then decides the result once the
 * server responds or the connection fails. In onResponse, the HTTP status and URL are logged to
 * the Logger and Firebase Analytics before the success or error body is mapped to OK, KO or a
 * generic error.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.warehouse

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.PickupReq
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

class Pickup {
    companion object {
        const val TAG: String = "Pickup"

        /**
         * Returns right after enqueuing. The callback fires later, exactly once, from either
         * onResponse or onFailure.
         */
        @Synchronized
        fun execute(
            context: Context,
            warehousePickup: PickupReq,
            callback: (result: ApiResult<ApiResponse<PickupRes>>) -> Unit
        ) {
            val preferences = LoginPreferences.getInstance(context)
            // The header text comes from a format string resource filled with the token saved at
            // login.
            val token = String.format(
                context.getString(R.string.authenticate_bearer),
                preferences.authToken
            )
            RetrofitClient.api.pickUp(warehousePickup, token)
                .enqueue(object : Callback<ApiResponse<PickupRes>> {
                    override fun onResponse(
                        call: Call<ApiResponse<PickupRes>>,
                        response: Response<ApiResponse<PickupRes>>
                    ) {

                        // Retrofit gives a null body for 204 or 205 responses, which maps to the
                        // generic error.
                        val body = if (response.isSuccessful) {
                            response.body()
                        } else {
                            // A malformed error body is caught and treated as null, which also
                            // leads to the generic error.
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
                            // Non-500 codes log just the code and URL. A 500 also logs the
                            // server's error message or a fallback text.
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
                            // The log keeps the URL tail after the last "/api", so ".../api/x/y"
                            // becomes "/x/y".
                            Logger.getInstance(context).invoke(
                                "BaseResponse",
                                "$event, ${
                                    params["url"].toString().split("/api").last()
                                }"
                            )
                            FirebaseAnalytics.getInstance(context).logEvent(event, params)
                        }

                        // Precedence: a true success flag gives OK with an empty message.
                        // Otherwise an error object gives KO with its message. Anything else,
                        // including a null or unparsed body, gives the result of
                        // createGenericError.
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

                    // Transport failures carry the network error string and a null payload, so
                    // callers should check for a null payload on KO before reading data.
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
