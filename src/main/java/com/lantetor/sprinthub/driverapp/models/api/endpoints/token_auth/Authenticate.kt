/*
 * Sends the driver's authentication request through Retrofit and turns whatever comes back into
 * one ApiResult for the caller's callback. Successful and failed HTTP replies take the same path.
 * The body, or the error body decoded with Gson on a non-2xx reply, becomes an ApiResponse. An
 * analytics event and a log line are recorded for the status code. The ApiResponse's success flag
 * and error then choose between an OK result, a KO result with the server's message, or the
 * generic error. A transport failure skips all of this and yields a KO result with the network
 * error text and no payload.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.token_auth

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.AuthenticateDriverReq
import com.lantetor.sprinthub.driverapp.models.response.AccessTokenRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Authenticate  {
    companion object{
        const val TAG: String = "Authenticate"

        /**
         * The lock only covers building and enqueuing the call; enqueue returns at once and the
         * callbacks run later without holding it.
         */
        @Synchronized
        fun execute(
            context: Context,
            userAccount: AuthenticateDriverReq,
            callback: (result: ApiResult<ApiResponse<AccessTokenRes>>) -> Unit
        ) {
            RetrofitClient.apiServiceHost(context).authenticate(
                userAccount
            ).enqueue(object : Callback<ApiResponse<AccessTokenRes>> {
                override fun onResponse(
                    call: Call<ApiResponse<AccessTokenRes>>,
                    response: Response<ApiResponse<AccessTokenRes>>
                ) {
                    // Stays null when no body can be read, which ends in the generic error below.
                    var baseResult: ApiResponse<AccessTokenRes>? = null

                    if (response.isSuccessful) {
                        // body() is nullable, so a 2xx reply with no body also leads to the
                        // generic error.
                        baseResult = response.body()
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                // The raw ApiResponse class is used so that an error reply exposes
                                // the same success and error fields as a normal one; a body that
                                // is not valid JSON leaves baseResult null.
                                baseResult = Gson().fromJson(errorBody.string(), ApiResponse::class.java) as ApiResponse<AccessTokenRes>?
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    val code = response.code()
                    context?.let {
                        // A 404 reply, for example, is logged as api_response_404.
                        val eventName = "api_response_$code"

                        val params = when (code) {
                            // Only a 500 reply adds a message: the server's error text if there is
                            // one, otherwise a placeholder telling whether the body could not be
                            // parsed or just had no error message.
                            500 -> {
                                val errorMsg = if (baseResult == null) "un parsable body"
                                    else baseResult.error?.errorMessage() ?: "error message not found"

                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString(),
                                    "message" to errorMsg
                                )
                            }

                            else -> {
                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString()
                                )
                            }
                        }

                        // Only the part of the URL after the last "/api" is logged, e.g.
                        // ".../api/auth/token" gives "/auth/token"; a URL without "/api" is logged
                        // whole.
                        Logger.getInstance(context)(
                            "BaseResponse",
                            eventName + ", " + params["url"].toString().split("/api").last()
                        )
                        FirebaseAnalytics.getInstance(context).logEvent(eventName, params)
                    }

                    val commonResult =
                        if (baseResult != null) {
                            // success is checked before error, so a body flagged successful is OK
                            // even if it also carries an error object.
                            if (baseResult.success) {
                                ApiResult(ApiResultType.OK, "", baseResult)
                            } else {
                                when(val error = baseResult.error) {
                                    // A failed reply with no error object has no message to pass
                                    // on, so the generic error is used.
                                    null -> createGenericError(context)
                                    else -> ApiResult(ApiResultType.KO, error.errorMessage(), baseResult)
                                }
                            }
                        } else {
                            createGenericError(context)
                        }

                    callback(commonResult)
                }

                override fun onFailure(call: Call<ApiResponse<AccessTokenRes>>, t: Throwable) {
                    // The throwable is not inspected; every failure Retrofit reports here maps to
                    // the same network error text.
                    val networkError = context.getString(R.string.network_error)

                    val result = ApiResult(
                        ApiResultType.KO,
                        networkError,
                        null
                    )
                    callback(result)
                }
            })
        }

    }


}
