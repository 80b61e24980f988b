/*
 * Sends a hand-off code validation request with the logged-in driver's bearer token and reports
 * the outcome asynchronously to a callback as an ApiResult. After the response arrives, its HTTP
 * code is first passed to LoginPreferences.checkErrorCode. Only when that lambda receives true
 * does execute parse the body, log an analytics event and map the parsed ApiResponse to OK or KO.
 * A false from that check, or a transport failure, gives a KO result with the network_error text
 * and no payload.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.order

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.ValidateHandOffCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ValidateHandOffCode {


    companion object {
        const val TAG = "ValidateHandOffCode"


        /**
         * The lock covers only building the header and enqueuing the call; responses are handled
         * later, outside it.
         */
        @Synchronized
        fun execute(context: Context, validateHandOffCodeReq: ValidateHandOffCodeReq, callback: (ApiResult<Any>)->Unit) {

            val loginPreferences = LoginPreferences.getInstance(context)
            val authenticateBearer =
                String.format(context.getString(R.string.authenticate_bearer), loginPreferences.authToken)


            RetrofitClient.api.validateHandOffCode(validateHandOffCodeReq, authenticateBearer)
                .enqueue(object : Callback<ApiResponse<Any>> {
                    override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                        // Declared as a nullable var because it is assigned inside the
                        // checkErrorCode lambda. It stays null when the body is empty or the error
                        // body cannot be parsed.
                        var apiResponse: ApiResponse<*>? = null

                        loginPreferences.checkErrorCode(response.code(), context) { checkErrorResponse ->
                            if(checkErrorResponse) {
                                apiResponse = if (response.isSuccessful) {
                                    response.body()
                                } else {
                                    // Non-2xx bodies are parsed with Gson into a raw ApiResponse
                                    // so the server's error field can still supply a message;
                                    // malformed JSON yields null instead of throwing.
                                    response.errorBody()?.let { error ->
                                        try {
                                            Gson().fromJson(error.string(), ApiResponse::class.java)
                                        } catch (e: JsonSyntaxException) {
                                            e.printStackTrace()
                                            null
                                        }
                                    }
                                }

                                //FIREBASE ANALYTICS TRACKING
                                val code = response.code()
                                context?.let { mContext ->
                                    val eventName = "api_response_${code}"
                                    // A 500 adds a message entry. It holds the parsed error text,
                                    // or "error message not found" when a body was parsed without
                                    // an error, or "un parsable body" when nothing was parsed.
                                    val eventBundle = if (code != 500) {
                                        bundleOf(
                                            "code" to code.toString(),
                                            "url" to response.raw().request().url().toString()
                                        )
                                    } else {
                                        val parsedErrorMessage = (apiResponse as? ApiResponse<*>)?.error?.errorMessage() ?: "error message not found"
                                        bundleOf(
                                            "code" to code.toString(),
                                            "url" to response.raw().request().url().toString(),
                                            "message" to (apiResponse?.let { parsedErrorMessage } ?: "un parsable body")
                                        )
                                    }
                                    Logger.getInstance(mContext).invoke("BaseResponse", "$eventName, ${eventBundle.get("url").toString().split("/api").last()}")
                                    FirebaseAnalytics.getInstance(mContext).logEvent(eventName, eventBundle)
                                }
                                //END FIREBASE ANALYTICS TRACKING

                                var result: ApiResult<*> = createGenericError<Any>(context)
                                // Replaces the generic-error default only when a body was parsed.
                                // Success gives OK with an empty message; otherwise it is KO with
                                // the server's error message, or the generic error if there is no
                                // error object. The payload is the whole ApiResponse.
                                apiResponse?.let { parsedResponse ->
                                    (parsedResponse as? ApiResponse<*>)?.let { apiResp ->
                                        if (apiResp.success) {
                                            result = ApiResult(ApiResultType.OK, "", apiResponse)
                                        } else {
                                            result = apiResp.error?.let {
                                                ApiResult(ApiResultType.KO, it.errorMessage(), apiResponse)
                                            } ?: createGenericError<Any>(context)
                                        }
                                    }
                                }
                                // result is typed ApiResult<*> so every branch fits; this cast
                                // narrows it to the callback's ApiResult<Any>.
                                @Suppress("UNCHECKED_CAST")
                                callback.invoke(result as ApiResult<Any>)
                            }
                            else {
                                // When the checkErrorCode lambda receives false, nothing is parsed
                                // or tracked.
                                callback.invoke(
                                    ApiResult(
                                        ApiResultType.KO,
                                        context.getString(R.string.network_error),
                                        null
                                    )
                                )
                            }
                        }
                    }

                    // Connection failures and timeouts end in the same KO network_error result;
                    // the throwable is not passed on.
                    override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                        callback.invoke(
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
