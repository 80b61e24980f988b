/*
 * Calls the refresh-token endpoint asynchronously with the stored login token and turns the reply
 * into an ApiResult for the caller's callback. When a reply arrives, the body is taken from the
 * success body or parsed from the error body. The status is then logged locally and sent to
 * Firebase Analytics, and the body is mapped to OK, KO or a generic error. A transport failure
 * instead yields KO with the network error text and no payload.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.token_auth

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.response.AccessTokenRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefreshToken {

    companion object {
        const val TAG = "RefreshToken"

        /**
         * The lock covers only building and enqueuing the call; the reply arrives later through
         * the Callback, so two calls can still be in flight at once.
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (resultType: ApiResult<ApiResponse<AccessTokenRes>>) -> Unit
        ) {
            // Add the bearer token
            val instance = LoginPreferences.getInstance(context)
            // The stored auth token is put into the authenticate_bearer format string before it is
            // handed to refreshToken.
            val authToken = String.format(context.getString(R.string.authenticate_bearer), instance.authToken)

            // Go
            val call = RetrofitClient.api.refreshToken(authToken)
            call.enqueue(object : Callback<ApiResponse<AccessTokenRes>> {
                override fun onResponse(
                    call: Call<ApiResponse<AccessTokenRes>>,
                    response: Response<ApiResponse<AccessTokenRes>>
                ) {
                    // Stays null when a success reply has no body, or the error body is missing or
                    // not valid JSON; a null body ends in the generic error.
                    var body: ApiResponse<AccessTokenRes>? = null
                    if (response.isSuccessful) {
                        body = response.body()
                    } else {
                        try {
                            response.errorBody()?.let {
                                // Error replies are parsed with Gson from the raw error text, so
                                // the server's error object can still reach the callback.
                                body = Gson().fromJson(it.string(), ApiResponse::class.java) as ApiResponse<AccessTokenRes>?
                            }
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }

                    // Firebase analytics
                    val status: Int = response.code()
                    // Status 500 adds a message entry, which holds the parsed error message or
                    // "error message not found". Every other status sends only code and url, e.g.
                    // 401 logs the event api_response_401.
                    context?.let { mainContext ->
                        val msg = if (status == 500) bundleOf(
                            "code" to "$status",
                            "url" to response.raw().request().url().toString(),
                            "message" to
                                (if (body is ApiResponse<*>) body?.error?.errorMessage() ?: "error message not found" else "un parsable body")
                        ) else bundleOf(
                            "code" to "$status",
                            "url" to response.raw().request().url().toString()
                        )
                        val event = "api_response_$status"
                        // The log keeps only the text after the last "/api" in the URL, or the
                        // whole URL if it has none.
                        Logger.getInstance(mainContext)("BaseResponse", "$event, ${msg["url"].toString().split("/api").last()}")
                        FirebaseAnalytics.getInstance(mainContext).logEvent(event, msg)
                    }

                    // Callback
                    callback(
                        if (body != null) {
                            if (body is ApiResponse<AccessTokenRes>) {
                                val result = body as ApiResponse<AccessTokenRes>
                                // A success flag gives OK with an empty message, and a failure
                                // with an error object gives KO with that object's message.
                                // Anything else gets the generic error.
                                if (result.success) ApiResult(ApiResultType.OK, "", result)
                                else if (result.error != null) ApiResult(ApiResultType.KO, result.error?.errorMessage(), result)
                                else createGenericError(context)
                            } else {
                                createGenericError(context)
                            }
                        } else {
                            createGenericError(context)
                        }
                    )
                }

                // No reply arrived, so whatever the Throwable, the callback gets KO with the
                // network_error text and a null payload.
                override fun onFailure(call: Call<ApiResponse<AccessTokenRes>>, t: Throwable) {
                    val wrongBody = null
                    callback(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), wrongBody))
                }
            })
        }
    }
}
