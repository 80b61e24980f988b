/*
 * Posts a new vehicle location to the API and reports the outcome to the caller as an ApiResult.
 * execute formats the stored auth token into a bearer header and enqueues the request. Each
 * response first passes through prefs.checkErrorCode. Accepted ones have their body recovered,
 * even from error responses, then are logged and sent to Firebase Analytics, and finally mapped to
 * OK or KO. Network failures and rejected codes both return KO with the network error string.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.CreateVehicleLocationReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateVehicleLocation {
    companion object {
        const val TAG = "CreateVehicleLocation"

        /**
         * Synchronization holds only while the request is built and enqueued; the response arrives
         * asynchronously after the lock is released, so overlapping calls are not serialized.
         */
        @Suppress("UNCHECKED_CAST")
        @Synchronized
        fun execute(context: Context,
                    createVehicleLocation: CreateVehicleLocationReq,
                    callback: (ApiResult<Any>) -> Unit) {
            val prefs = LoginPreferences.getInstance(context)
            // The authenticate_bearer resource is a format string that receives the token kept in
            // LoginPreferences.
            val authToken = String.format(context.getString(R.string.authenticate_bearer), prefs.authToken)
            RetrofitClient.api.createVehicleLocation(createVehicleLocation, authToken).enqueue(object :
                Callback<ApiResponse<Any?>> {

                override fun onResponse(
                    call: Call<ApiResponse<Any?>>,
                    response: Response<ApiResponse<Any?>>
                ) {
                    // When checkErrorCode reports the code as not valid, nothing is parsed or
                    // logged and the caller receives KO with null data.
                    prefs.checkErrorCode(response.code(), context) { isValid ->
                        if (isValid) {
                            // The error body of a non-2xx reply is parsed with Gson so that its
                            // error message can reach the caller; a JsonSyntaxException is
                            // swallowed and yields null.
                            val body = if (response.isSuccessful) response.body()
                            else response.errorBody()?.run {
                                try {
                                    Gson().fromJson(
                                        this.string(),
                                        ApiResponse::class.java
                                    )
                                } catch (e: JsonSyntaxException) {
                                    e.printStackTrace()
                                    null
                                }
                            }
                            val statusCode = response.code()
                            context?.let {
                                val event = "api_response_$statusCode"
                                // The analytics event name embeds the status, so a 404 becomes
                                // api_response_404 with only code and url, while a 500 also
                                // records the server's error message or a placeholder when none
                                // can be read.
                                val bundle = if (statusCode == 500)
                                    bundleOf(
                                        "code" to statusCode.toString(),
                                        "url" to response.raw().request().url().toString(),
                                        "message" to if (body is ApiResponse<*>)
                                            body.error?.errorMessage() ?: "error message not found"
                                        else ("un parsable body")
                                    )
                                else
                                    bundleOf(
                                        "code" to statusCode.toString(),
                                        "url" to response.raw().request().url().toString()
                                    )
                                // Splitting on "/api" and keeping the last piece drops the scheme,
                                // host and API prefix from the logged URL.
                                Logger.getInstance(context)("BaseResponse", "$event, ${bundle["url"].toString().split("/api").last()}")
                                FirebaseAnalytics.getInstance(context).logEvent(
                                    event,
                                    bundle
                                )
                            }
                            // OK is returned only when success is exactly true; otherwise a
                            // present error object supplies the KO message, and any other shape,
                            // including a null body, becomes createGenericError.
                            callback(
                                body?.run {
                                    if (this is ApiResponse<*>) {
                                        if (this.success == true) ApiResult<Any>(
                                            ApiResultType.OK,
                                            (""),
                                            body
                                        )
                                        else if (this.error != null) {
                                            val apiError = this.error
                                            ApiResult<Any>(
                                                ApiResultType.KO,
                                                apiError.errorMessage(),
                                                body
                                            )
                                        } else createGenericError(context)
                                    } else createGenericError(context)
                                } ?: createGenericError(context))
                        } else callback(
                            ApiResult<Any>(
                                ApiResultType.KO,
                                (context.getString(R.string.network_error)),
                                null
                            )
                        )
                    }
                }

                // onFailure covers requests that produced no HTTP response at all, and it skips
                // both checkErrorCode and the analytics logging.
                override fun onFailure(
                    call: Call<ApiResponse<Any?>>,
                    t: Throwable
                ) = callback(
                    ApiResult<Any>(
                        ApiResultType.KO,
                        (context.getString(R.string.network_error)),
                        null
                    )
                )
            })
        }
    }
}
