/*
 * Sends a vehicle check-in to the backend and reports the result through an ApiResult callback,
 * and separately writes the chosen vehicle, mileage and time into the local drive database.
 * execute builds the authorization header from the stored token and enqueues the call with
 * Retrofit. On a response, LoginPreferences.checkErrorCode decides whether the body is parsed,
 * logged to the Logger and Firebase Analytics, and mapped to OK or KO. setLocal does no network
 * work; it launches a coroutine that updates the profile vehicle through the DAO and then runs an
 * optional callback. The two methods share no state, so callers decide in which order they run.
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

class CheckIn {
    companion object {
        const val TAG: String = "CheckIn"
        /**
         * Holds the companion object's lock only while the call is built and enqueued; the
         * response is handled later, outside the lock, and setLocal never takes it.
         */
        @Synchronized
        fun execute(
                context: Context,
                vehicleLog: CheckReq,
                callback: (ApiResult<Any>) -> Unit
        ) {
            // login
            val loginPref = LoginPreferences.getInstance(context)
            val auth = String.format(context.getString(R.string.authenticate_bearer), loginPref.authToken)
            // request
            RetrofitClient.api.checkIn(vehicleLog, auth).enqueue(object : Callback<ApiResponse<Any>> {

                override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                    // Unlike the vehicle-list call, TAG is passed here as well. The lambda's
                    // Boolean chooses between full response handling and the network-error result.
                    loginPref.checkErrorCode(response.code(), context, TAG) {
                        if (it) {
                            var responseBody: ApiResponse<Any>? = null
                            if (response.isSuccessful) {
                                responseBody = response.body()
                            } else {
                                // A failed check-in's error body is read once with string() and
                                // parsed into the raw ApiResponse class. A JsonSyntaxException
                                // only prints its trace and leaves responseBody null, which later
                                // yields the generic error.
                                response.errorBody()?.let {
                                    try {
                                        val json = it.string()
                                        val gson = Gson()
                                        responseBody = gson.fromJson(json, ApiResponse::class.java) as ApiResponse<Any>?
                                    } catch (e: JsonSyntaxException) {
                                        e.printStackTrace()
                                    }
                                }
                            }

                            // report the response code to the log and analytics
                            val code = response.code()
                            val event = "api_response_$code"
                            // The analytics event name embeds the status, so each code becomes its
                            // own event. A 400 logs api_response_400 with code and url, while a
                            // 500 also carries the server's error text or a fallback string.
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
                            // The log line keeps only the URL part after the last "/api", so the
                            // host is left out of the "BaseResponse" entry.
                            Logger.getInstance(context).invoke(
                                    "BaseResponse",
                                    "$event, ${bundle.get("url").toString().split("/api").last()}"
                            )
                            FirebaseAnalytics.getInstance(context).logEvent(event, bundle)

                            callback(
                                responseBody?.let {
                                    // This branch handles success being false or null. A body with
                                    // an error object gives KO with that object's message, a body
                                    // without one gives the generic error, and only success ==
                                    // true reaches OK below.
                                    if (responseBody?.success != true) {
                                        responseBody?.error?.let { error ->
                                            ApiResult(ApiResultType.KO, error.errorMessage(), responseBody)
                                        } ?: createGenericError(context)
                                    } else {
                                        ApiResult(ApiResultType.OK, "", responseBody)

                                    }
                                } ?: createGenericError(context)
                            )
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

                // Called for failures with no usable response; checkErrorCode, the Logger and
                // analytics are all skipped and the caller gets only the network-error text.
                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    callback(
                            ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null)
                    )
                }
            })
        }

        /**
         * Dispatchers.Main.immediate runs the body at once when the caller is already on the main
         * thread and otherwise posts it there. The new scope is tied to no lifecycle, so the
         * returned Job is the caller's only handle to cancel or await the write.
         */
        fun setLocal(context: Context, mileage: Int, vehicle: Int, dateTime: String, callback: (() -> Unit)? = null): Job =
                CoroutineScope(Dispatchers.Main.immediate)
                        .launch {
                            val dao = DriveDb.getInstance(context).driveDao()
                            // callback runs only after updateProfileVehicle returns, so the
                            // caller's follow-up work comes after the write; the third argument is
                            // always false from here.
                            dao.updateProfileVehicle(mileage, vehicle, false, dateTime)
                            callback?.invoke()
                        }
    }
}
