/*
 * Sends a proximity code validation request with the driver's bearer token and reports the outcome
 * asynchronously as an ApiResult through a callback. Unlike the hand-off variant, there is no
 * checkErrorCode gate, so every HTTP response is parsed and tracked. The body or error body
 * becomes an ApiResponse, an api_response_<code> analytics event is logged, and the response is
 * mapped to OK, KO or a generic error. Only a transport failure produces the network_error result.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.order

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.ValidateProximityCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ValidateProximityCode {

    companion object {
        const val TAG = "ValidateProximityCode"

        /**
         * The lock is held only while the call is set up and enqueued, not while the response is
         * handled.
         */
        @Synchronized
        fun execute(
            context: Context,
            validateProximityCode: ValidateProximityCodeReq,
            callback: (ApiResult<Any>)->Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            val authenticateBearer =
                String.format(context.getString(R.string.authenticate_bearer), loginPreferences.authToken)

            // enqueue returns at once; one of the two overrides below runs later with the outcome.
            RetrofitClient.api.validateProximityCode(validateProximityCode, authenticateBearer)
                .enqueue(object : Callback<ApiResponse<Any>> {
                    override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                        // 2xx responses use Retrofit's converted body, which may be null when the
                        // body is empty. Other codes are parsed from the raw error body, and
                        // malformed JSON becomes null.
                        val apiResponse = if (response.isSuccessful) {
                            response.body()
                        } else {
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
                        context.let { mContext ->
                            val eventName = "api_response_${code}"
                            // A 404, for example, logs api_response_404 with code and url only. A
                            // 500 whose body could not be parsed also carries message "un parsable
                            // body".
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
                            // Logs the URL text after its last "/api", or the whole URL if "/api"
                            // does not occur.
                            Logger.getInstance(mContext).invoke("BaseResponse", "$eventName, ${eventBundle.get("url").toString().split("/api").last()}")
                            FirebaseAnalytics.getInstance(mContext).logEvent(eventName, eventBundle)
                        }
                        //END FIREBASE ANALYTICS TRACKING

                        var result: ApiResult<*> = createGenericError<Any>(context)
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
                        // Unchecked cast from ApiResult<*> to the callback's ApiResult<Any>; the
                        // payload is the full ApiResponse, not its data alone.
                        @Suppress("UNCHECKED_CAST")
                        callback.invoke(result as ApiResult<Any>)
                    }

                    // Connection failures and timeouts give KO with the network_error text and no
                    // payload.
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
