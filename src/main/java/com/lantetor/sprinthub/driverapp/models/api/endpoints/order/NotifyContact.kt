/*
 * Posts a notify-contact request with the stored bearer token and maps the asynchronous Retrofit
 * outcome to an ApiResult for the caller. No checkErrorCode gate is applied here, so every HTTP
 * response is parsed, logged to the app Logger and to Firebase Analytics as api_response_<code>,
 * and then classified. Transport failures skip all logging and produce a network-error KO.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.order

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.NotifyContactReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotifyContact {
    companion object {
        const val TAG = "NotifyContact"

        /**
         * The lock covers only creating and enqueuing the call, not the response handling, which
         * happens later on Retrofit's callback.
         */
        @Synchronized
        fun execute(
            context: Context, request: NotifyContactReq,
            callback: (ApiResult<ApiResponse<Any>>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            val call = RetrofitClient.api.notifyContact(request,
                String.format(
                    context.getString(R.string.authenticate_bearer),
                    loginPreferences.authToken
                ))
            call.enqueue(object : Callback<ApiResponse<Any>?> {
                    override fun onResponse(
                        call: Call<ApiResponse<Any>?>,
                        response: Response<ApiResponse<Any>?>
                    ) {
                        // A 2xx response uses the decoded body. Otherwise the raw error body is
                        // parsed as ApiResponse; invalid JSON or an absent error body leaves resp
                        // null. The cast to ApiResponse<Any> is unchecked.
                        val resp = if (response.isSuccessful) {
                            response.body()
                        } else {
                            try {
                                response.errorBody()?.string()?.let {
                                    Gson().fromJson(it, ApiResponse::class.java) as ApiResponse<Any>?
                                }
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                                null
                            }
                        }
                        val code = response.code()
                        // Context is a non-null parameter, so this block runs for every response.
                        // A 500 additionally reports the server error text, or a placeholder when
                        // the message or the whole body is missing.
                        context?.let {
                            val eventName = "api_response_${code}"
                            val params = if (code != 500) bundleOf(
                                "code" to code.toString(),
                                "url" to response.raw().request().url().toString(),
                            ) else bundleOf(
                                "code" to code.toString(),
                                "url" to response.raw().request().url().toString(),
                                "message" to (resp?.let { r ->
                                    r.error?.errorMessage() ?: "error message not found"
                                } ?: "un parsable body")
                            )
                            // The log line keeps only the text after the last "/api" in the
                            // request url, so it shows the endpoint path rather than the host.
                            Logger.getInstance(context = it)(
                                "BaseResponse",
                                "$eventName, ${"${params.get("url")}".split("/api").last()}"
                            )
                            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(it)
                            mFirebaseAnalytics.logEvent(eventName, params)
                        }
                        // An OK result needs success=true and carries an empty message.
                        // success=false with an error object yields KO with that message. A null
                        // body, or a failure without an error object, falls back to
                        // createGenericError.
                        callback(resp?.let {
                            if (it.success) ApiResult(ApiResultType.OK, errorMessage = "", resp)
                            else resp.error?.let { error ->
                                ApiResult(
                                    ApiResultType.KO,
                                    errorMessage = error.errorMessage(),
                                    resp
                                )
                            } ?: createGenericError(context = context)
                        } ?: createGenericError(context = context))
                    }

                    // Reached when no HTTP response arrived at all, such as a connection or
                    // timeout error; the throwable is discarded and only the generic network-error
                    // text is returned.
                    override fun onFailure(call: Call<ApiResponse<Any>?>, t: Throwable) {
                        callback(
                            ApiResult(
                                ApiResultType.KO,
                                context.getString(R.string.network_error),
                                null
                            )
                        )
                    }
                })
        }
    }
}
