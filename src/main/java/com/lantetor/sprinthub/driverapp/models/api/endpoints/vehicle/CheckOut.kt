/*
 * Sends a vehicle check-out request to the API, turns the HTTP outcome into an ApiResult for the
 * caller, and separately writes the checked-out mileage, vehicle and time into the local profile
 * through DriveDb. execute builds a bearer header from the token in LoginPreferences and enqueues
 * the call. In onResponse, prefs.checkErrorCode decides whether the response is processed at all,
 * and each processed response is logged and sent to Firebase Analytics before the callback runs.
 * setLocal does not depend on execute, so the caller chooses when to persist the local state.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.CheckReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckOut {
    companion object {
        const val TAG = "CheckOut"

        /**
         * The lock covers only building the header and enqueuing, because Retrofit's enqueue
         * returns at once and the callbacks run later outside it, so two check-outs can still be
         * in flight together.
         */
        @Suppress("UNCHECKED_CAST")
        @Synchronized
        fun execute( context: Context,
                             vehicleLog: CheckReq,
                             callback: (ApiResult<Any>) -> Unit) {
            val prefs = LoginPreferences.getInstance(context)
            // The stored token is substituted into the authenticate_bearer string resource to form
            // the header value.
            val authToken = String.format(context.getString(R.string.authenticate_bearer), prefs.authToken)
            RetrofitClient.api.checkOut(vehicleLog, authToken).enqueue(object :
                Callback<ApiResponse<Any?>> {
                override fun onResponse(call: Call<ApiResponse<Any?>>, response: Response<ApiResponse<Any?>>) {
                    // The status code goes to checkErrorCode first; only when its lambda receives
                    // true is the body read, otherwise the caller gets KO with the network error
                    // string and null data.
                    prefs.checkErrorCode(response.code(), context) { isValid ->
                        if (isValid) {
                            // A 2xx uses Retrofit's converted body, while any other code parses
                            // the raw error body with Gson into ApiResponse; malformed JSON is
                            // caught and becomes null, which later maps to the generic error.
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
                                // Only a 500 carries a message: for example, a 500 whose error
                                // body is not JSON logs event api_response_500 with message "un
                                // parsable body", and a parsed body without an error object gets
                                // "error message not found".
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
                                // Only the part after the last "/api" in the request URL is
                                // logged, so a path ending in /api/vehicle/checkout is written as
                                // /vehicle/checkout.
                                Logger.getInstance(context)("BaseResponse", "$event, ${bundle["url"].toString().split("/api").last()}")
                                FirebaseAnalytics.getInstance(context).logEvent(
                                    event,
                                    bundle
                                )
                            }
                            // Mapping order: success == true gives OK with an empty message and
                            // the body, a non-null error gives KO with its message and the body,
                            // and a null body or one with neither set falls back to
                            // createGenericError; a null success counts as not successful.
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

                // Transport failures such as a timeout produce the same KO result as a rejected
                // checkErrorCode, so the caller cannot tell the two apart.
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

        /**
         * Launches on Dispatchers.Main.immediate, so a call from the main thread starts the DAO
         * update without waiting for a dispatch; the returned Job lets the caller join or cancel
         * it.
         */
        fun setLocal(
            context: Context,
            mileage: Int,
            vehicle: Int,
            dateTime: String,
            callback: (() -> Unit)? = null
        ): Job = CoroutineScope(Dispatchers.Main.immediate).launch {
            // Stores the checked-out vehicle state on the local profile
            DriveDb.getInstance(context).driveDao().updateProfileVehicle(
                mileage, vehicle, true, dateTime
            )
            // The callback runs only after updateProfileVehicle has returned, and not at all if
            // the Job is cancelled first.
            callback?.invoke()
        }
    }
}
