/*
 * Fetches the vehicle checklist from the server with the stored login token and reports the
 * outcome to a callback as an ApiResult. It also reads and writes a locally stored checklist
 * through the database DAO. The network call is enqueued asynchronously. A transport failure gives
 * a KO result with the network error text. Every HTTP response first passes the login preferences'
 * error-code check, then its body is parsed, logged to analytics and mapped to OK or KO. The local
 * helpers launch coroutines on the main dispatcher and call back once the DAO call returns.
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
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.response.GetChecklistRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetChecklist {

    companion object {

        const val TAG = "GetChecklist"

        /**
         * The lock is held only while the request is built and enqueued; the response is handled
         * later in the Retrofit callback, outside the lock.
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (ApiResult<ApiResponse<GetChecklistRes>>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The Authorization value is the authenticate_bearer string resource formatted with
            // the saved auth token.
            val bearer = String.format(context.getString(R.string.authenticate_bearer), loginPreferences.authToken)
            RetrofitClient.api.getChecklist(bearer).enqueue(object: Callback<ApiResponse<GetChecklistRes>> {
                override fun onFailure(call: Call<ApiResponse<GetChecklistRes>>, t: Throwable) {
                    callback(ApiResult(
                        ApiResultType.KO,
                        context.getString(R.string.network_error),
                        null
                    ))
                }

                override fun onResponse(
                    call: Call<ApiResponse<GetChecklistRes>>,
                    response: Response<ApiResponse<GetChecklistRes>>
                ) {
                    // checkErrorCode gets the status code and answers with a Boolean. On false the
                    // call is reported as a network error and nothing below runs, analytics
                    // logging included.
                    loginPreferences.checkErrorCode(response.code(), context) {
                        if (!it) {
                            callback(ApiResult(
                                ApiResultType.KO,
                                context.getString(R.string.network_error),
                                null))
                            return@checkErrorCode
                        }

                        // For non-2xx statuses body() is null, so the error body is parsed by hand
                        // with Gson; malformed JSON is caught and yields null instead of throwing.
                        val body = if (response.isSuccessful) {
                            response.body()
                        } else {
                            try {
                                Gson().fromJson(response.errorBody()?.string(), ApiResponse::class.java)
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                                null
                            }
                        }


                        val code = response.code()
                        FirebaseAnalytics.getInstance(context)?.apply {
                            val key = "api_response_$code"
                            // Only status 500 adds a message field. It holds the server's error
                            // text, the "error message not found" fallback when the parsed body
                            // has no error, or "un parsable body" when parsing gave null. A 404,
                            // for example, logs "api_response_404" with just code and url.
                            val bundle = if (code != 500) bundleOf(
                                "code" to code.toString(),
                                "url" to response.raw().request().url().toString()
                            ) else bundleOf(
                                "code" to code.toString(),
                                "url" to response.raw().request().url().toString(),
                                "message" to if (body is ApiResponse<*>) (body.error?.errorMessage()?: "error message not found") else "un parsable body"
                            )
                            Logger.getInstance(context).invoke("BaseResponse", "$key, ${bundle.get("url").toString().split("/api").last()}")
                            logEvent(key, bundle)
                        }
                        // If success is true, the result is OK with an empty message and the whole
                        // response. If it is false but an error object is present, the result is
                        // KO with that error's message. A false flag without an error object, or a
                        // null body, falls back to createGenericError.
                        callback((body as? ApiResponse<GetChecklistRes>)?.run {
                            if (success) {
                                ApiResult(ApiResultType.OK, "", this)
                            } else {
                                error?.let {
                                    ApiResult(ApiResultType.KO, it.errorMessage(), this)
                                } ?: createGenericError(context)
                            }
                        } ?: createGenericError(context))
                    }
                }
            })
        }

        /**
         * Stores the list with setVehicleChecklist, then calls callback. Main.immediate starts the
         * coroutine at once if already on the main thread; the Job is returned.
         */
        fun setLocal(context: Context, value: List<VehicleChecklistEnt>, callback: () -> Unit) = CoroutineScope(Dispatchers.Main.immediate).launch {
            DriveDb.getInstance(context).driveDao().run {
                setVehicleChecklist(value)
                callback()
            }
        }

        /**
         * Reads the stored checklist and passes it to callback on the main dispatcher.
         */
        fun local(context: Context, callback: (List<VehicleChecklistEnt>) -> Unit) = CoroutineScope(Dispatchers.Main.immediate).launch {
            DriveDb.getInstance(context).driveDao().run {
                callback(getVehicleChecklist())
            }
        }
    }
}
