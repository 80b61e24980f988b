/*
 * Sends a laboratory delivery request to the server through Retrofit and turns the reply into an
 * ApiResult that is handed to the caller's callback. Each response code is also logged to the app
 * logger and to Firebase Analytics. execute builds a bearer header from the stored auth token and
 * enqueues the call. It then lets LoginPreferences.checkErrorCode decide whether the response is
 * processed or reported as a network error. setLocal is separate from the request: it clears the
 * active route from the local database on the main dispatcher and then runs its callback.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.laboratory

import android.content.Context
import android.os.Bundle

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryDeliveryReq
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

class CreateLaboratoryDelivery {

    companion object {
        const val TAG = "CreateLaboratoryDelivery"

        /**
         * The lock only covers building and enqueuing the call, because enqueue returns at once
         * and the Retrofit callbacks run later, outside it.
         */
        @Synchronized
        fun execute(context: Context, createLaboratoryDelivery: CreateLaboratoryDeliveryReq, callback: (apiResult: ApiResult<Any>) -> Unit) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The stored token is substituted into the authenticate_bearer string resource, and
            // the result is sent with the request.
            val authToken = String.format(context.getString(R.string.authenticate_bearer), loginPreferences.authToken)

            val call: Call<ApiResponse<Any>> =
                RetrofitClient.api.createAntechDeliveryAntech(createLaboratoryDelivery, authToken)

            call.enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {

                    // The status is checked before any body is read. A false result gives the same
                    // network-error result as a transport failure, and the body is never examined.
                    loginPreferences.checkErrorCode(response.code(), context) { back ->
                        if (back) {
                            var receivedPayload: Any? = null
                            if (response.isSuccessful) {
                                receivedPayload = response.body()
                            } else {
                                // On a non-2xx status Retrofit leaves body() null and puts the
                                // server's payload in errorBody, so failed requests can still
                                // carry the server's error message.
                                val response_error = response.errorBody()

                                if (response_error != null) {
                                    try {
                                        val gson = Gson()
                                        val payloadString: String = response_error.string()
                                        // A malformed body throws JsonSyntaxException, which is
                                        // only printed. receivedPayload stays null, so the mapping
                                        // below returns the generic error.
                                        val jsonReceived =gson.fromJson(payloadString, ApiResponse::class.java)
                                        receivedPayload = jsonReceived
                                    } catch (e: JsonSyntaxException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            val code = response.code()
                            context?.let {
                                val event = "api_response_$code"
                                val bundle: Bundle
                                // Only status 500 adds a message: the parsed error's text, or a
                                // fixed placeholder when the body had no error or could not be
                                // parsed. For example, a 404 logs event "api_response_404" with
                                // just the code and URL.
                                if (code != 500) {
                                    bundle = bundleOf(
                                        "code" to code.toString()
                                        , "url" to response.raw().request().url().toString()
                                    )
                                } else {
                                    val message: String = if (receivedPayload is ApiResponse<*>) {
                                        receivedPayload.error?.errorMessage()
                                            ?: "error message not found"
                                    } else {
                                        "un parsable body"
                                    }
                                    bundle = bundleOf(
                                        "code" to code.toString()
                                        , "url" to response.raw().request().url().toString()
                                        , "message" to message
                                    )
                                }
                                Logger.getInstance(it)
                                    .invoke("BaseResponse", "$event, ${bundle["url"].toString().split("/api").last()}")
                                FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
                            }



                            // The body's success flag decides the outcome, not the HTTP status. A
                            // success body gives OK with an empty message. An unsuccessful body
                            // with an error gives KO with that error's message. A null payload, or
                            // an unsuccessful body with no error, gives createGenericError.
                            val retrofitResult: ApiResult<Any> = if (receivedPayload != null) {
                                if (receivedPayload is ApiResponse<*>) {
                                    if (receivedPayload.success) {
                                        ApiResult(ApiResultType.OK, "", receivedPayload)
                                    } else if (receivedPayload.error != null) {
                                        ApiResult(
                                            ApiResultType.KO,
                                            receivedPayload.error.errorMessage(),
                                            receivedPayload
                                        )
                                    } else {
                                        createGenericError(context)
                                    }
                                } else {
                                    createGenericError(context)
                                }
                            } else {
                                createGenericError(context)
                            }
                            callback(retrofitResult)
                        }else{
                            callback(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null))
                        }
                    }
                }

                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    // Any failure Retrofit reports here yields a KO with the network-error string
                    // and no payload, with no analytics event logged.
                    callback(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null))
                }
            })
        }

        /**
         * The returned Job is the only handle on this coroutine, since the scope is created here
         * and not kept. The callback runs only after removeActiveRoute returns.
         */
        fun setLocal(context: Context, callback: () -> Unit): Job {
            return CoroutineScope(Dispatchers.Main.immediate).launch {
                // Clear local
                val dbMethods = DriveDb.getInstance(context).driveDao()
                dbMethods.removeActiveRoute()
                callback()
            }
        }
    }
}
