/*
 * Fetches the vehicles available to the driver from the backend and hands the outcome to the
 * caller as an ApiResult. The request carries an authorization header built from the stored login
 * token and a fixed result limit, and Retrofit runs it asynchronously. When a response arrives,
 * LoginPreferences.checkErrorCode checks the status first. Only when it passes true is the body
 * parsed, the status code logged and sent to Firebase Analytics, and the body mapped to an OK or
 * KO result; otherwise the caller gets a network-error result, the same one a transport failure
 * gives.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.local.VehicleEmb
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AvailableVehicle {
    companion object {
        const val TAG: String = "AvailableVehicle"
        /**
         * The lock covers only building and enqueuing the call; the Retrofit callbacks run later,
         * outside it, so two requests can still be in flight at once.
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (ApiResult<ApiResponse<ItemsTotalCount<VehicleEmb>>>) -> Unit
        ) {
            // login
            val loginPref = LoginPreferences.getInstance(context)
            val auth = String.format(context.getString(R.string.authenticate_bearer), loginPref.authToken)
            // Sent as the only request parameter, with the limit given as the string "100" rather
            // than an Int.
            val req = mapOf("MaxResultCount" to "100")
            // request
            RetrofitClient.api.getAvailableVehicle(req, auth).enqueue(object : Callback<ApiResponse<ItemsTotalCount<VehicleEmb>>> {

                override fun onResponse(call: Call<ApiResponse<ItemsTotalCount<VehicleEmb>>>, response: Response<ApiResponse<ItemsTotalCount<VehicleEmb>>>) {
                    loginPref.checkErrorCode(response.code(), context) {
                        // A false here ends in the network-error result without reading the body
                        // or logging the response.
                        if (it) {
                            // parse body

                            var responseBody: ApiResponse<ItemsTotalCount<VehicleEmb>>? = null
                            if (response.isSuccessful) {
                                responseBody = response.body()
                            } else {
                                // A non-2xx response is still expected to hold an ApiResponse
                                // envelope in its error body, so Gson parses it. Malformed JSON
                                // only prints a stack trace and leaves responseBody null, which
                                // later becomes the generic error.
                                response.errorBody()?.let {
                                    try {
                                        val json = it.string()
                                        val gson = Gson()
                                        responseBody = gson.fromJson(json, ApiResponse::class.java) as ApiResponse<ItemsTotalCount<VehicleEmb>>?
                                    } catch (e: JsonSyntaxException) {
                                        e.printStackTrace()
                                    }
                                }
                            }

                            // report the response code to the log and analytics
                            val code = response.code()
                            val event = "api_response_$code"
                            // Only a 500 adds a message: the body's error text, "error message not
                            // found" when the body parsed without an error, or "un parsable body"
                            // when nothing parsed. A 404, for example, logs the event
                            // api_response_404 with just code and url.
                            val bundle = if (code != 500) {
                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString()
                                )
                            } else {
                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString(),
                                    "message" to (responseBody?.let { body ->
                                        body.error?.errorMessage() ?: "error message not found"
                                    } ?: "un parsable body")
                                )
                            }
                            // Logs the part of the URL after its last "/api": a URL ending in
                            // /api/vehicles logs /vehicles, and a URL without "/api" is logged
                            // whole.
                            Logger.getInstance(context).invoke(
                                "BaseResponse",
                                "$event, ${bundle.get("url").toString().split("/api").last()}"
                            )
                            FirebaseAnalytics.getInstance(context).logEvent(event, bundle)

                            // A null body gives the generic error and success == true gives OK
                            // with an empty message. Otherwise the body's error message gives KO,
                            // and a failed body with no error object falls back to the generic
                            // error.
                            callback(
                                responseBody?.let {
                                    if (responseBody?.success == true) {
                                        ApiResult(ApiResultType.OK, "", responseBody)
                                    } else {
                                        responseBody?.error?.let { error ->
                                            ApiResult(ApiResultType.KO, error.errorMessage(), responseBody)
                                        } ?: createGenericError(context)
                                    }
                                } ?: createGenericError(context)
                            )
                        } else {
                            callback(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null))
                        }
                    }
                }

                // Called when no HTTP response came back at all; the Throwable is dropped and the
                // caller sees only the network-error text.
                override fun onFailure(call: Call<ApiResponse<ItemsTotalCount<VehicleEmb>>>, t: Throwable) {
                    callback(
                        ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null)
                    )
                }
            })
        }
    }
}
