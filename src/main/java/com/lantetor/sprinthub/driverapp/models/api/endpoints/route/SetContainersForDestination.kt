/*
 * Sends the containers chosen for a destination to the server and reports the outcome through an
 * ApiResult callback. A bearer header made from the stored auth token goes with the request, and
 * the call is enqueued asynchronously. Each reply is first checked by
 * LoginPreferences.checkErrorCode, and only when it is handled is the body parsed, logged,
 * reported to Firebase Analytics and mapped to OK or KO. Unhandled codes and transport failures
 * both give a KO with the network error string and no data.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.route

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.SetContainersForDestinationReq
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

class SetContainersForDestination {

    companion object {

        const val TAG = "SetContainersForDestination"

        /**
         * Synchronization covers only building and enqueuing the request; the callback runs after
         * this method has returned.
         */
        @Synchronized
        fun execute(
            context: Context,
            setContainersForDestinationReq: SetContainersForDestinationReq,
            callback: (ApiResult<ApiResponse<Any>>) -> Unit
        ) {
            val loginPref = LoginPreferences.getInstance(context)
            // The token is inserted into the authenticate_bearer resource, which serves as the
            // format pattern.
            val bearer = String.format(context.getString(R.string.authenticate_bearer), loginPref.authToken)
            val call: Call<ApiResponse<Any>> =
                RetrofitClient.api.setContainersForDestination(setContainersForDestinationReq, bearer)
            call.enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    // The status code is handed to checkErrorCode before anything else, and all
                    // further handling happens in its callback.
                    loginPref.checkErrorCode(response.code(), context) { handled ->
                        if (handled) {
                            // A 2xx body comes already converted by Retrofit; any other status has
                            // its error body decoded by Gson into an ApiResponse. A
                            // JsonSyntaxException is printed and turned into null, and a missing
                            // error body also gives null, so either case reaches the generic
                            // error.
                            val result: Any? = if (response.isSuccessful) {
                                response.body()
                            } else {
                                try {
                                    Gson().fromJson(response.errorBody()?.string(), ApiResponse::class.java)
                                } catch (e: JsonSyntaxException) {
                                    e.printStackTrace()
                                    null
                                }
                            }
                            // The analytics event key is api_response_ plus the code; a 201 reply,
                            // for instance, is logged as api_response_201.
                            response.code().let { code ->
                                context?.let {
                                    val key = "api_response_$code"
                                    val bundle = when (code) {
                                        // For a 500 reply the bundle also carries a message: the
                                        // server's error text if the envelope parsed, otherwise a
                                        // fixed placeholder.
                                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                                            val message = if (result is ApiResponse<*>) {
                                                result.error?.errorMessage() ?: "error message not found"
                                            } else {
                                                "un parsable body"
                                            }
                                            bundleOf(
                                                "code" to code.toString(),
                                                "url" to response.raw().request().url().toString(),
                                                "message" to message
                                            )
                                        }
                                        else -> bundleOf(
                                            "code" to code.toString(),
                                            "url" to response.raw().request().url().toString()
                                        )
                                    }
                                    // Only the URL text after the last /api reaches the log, which
                                    // keeps the endpoint path and drops the host.
                                    Logger.getInstance(context = context)(
                                        "BaseResponse",
                                        "$key, ${bundle["url"].toString().split("/api").last()}"
                                    )
                                    FirebaseAnalytics.getInstance(context).logEvent(key, bundle)
                                }
                            }
                            // OK needs a parsed envelope with success set. KO with the server's
                            // message needs an unsuccessful envelope that has an error object.
                            // Every other outcome uses createGenericError.
                            callback.invoke(
                                when (result) {
                                    null -> createGenericError(context)
                                    is ApiResponse<*> -> if (result.success) {
                                        ApiResult(
                                            type = ApiResultType.OK,
                                            errorMessage = "",
                                            data = result as ApiResponse<Any>
                                        )
                                    } else {
                                        result.error?.let { error ->
                                            ApiResult(
                                                type = ApiResultType.KO,
                                                errorMessage = error.errorMessage(),
                                                data = result as ApiResponse<Any>
                                            )
                                        } ?: createGenericError(context)
                                    }
                                    else -> createGenericError(context)
                                }
                            )
                        } else {
                            // A code that checkErrorCode did not handle is reported to the caller
                            // the same way as a lost connection.
                            callback.invoke(
                                ApiResult(
                                    type = ApiResultType.KO,
                                    errorMessage = context?.getString(R.string.network_error),
                                    data = null
                                )
                            )
                        }
                    }
                }

                // Reached when the request got no HTTP reply; the caller gets the network error
                // string and null data.
                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    callback.invoke(
                        ApiResult(
                            type = ApiResultType.KO,
                            errorMessage = context?.getString(R.string.network_error),
                            data = null
                        )
                    )
                }
            })
        }
    }
}
