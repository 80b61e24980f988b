/*
 * Logs a driver in with username, password and company, and reports the outcome to a callback as
 * an ApiResult. Before sending, it gathers device and app details from MobileUtils into a
 * MobileClient. That is nested in an External with the company, and the External is wrapped with
 * the credentials in an AuthenticateDriverReq. The reply is decoded from the body or, for a
 * non-2xx status, from the error body. It is recorded in the log and in Firebase Analytics under
 * its status code. It then becomes OK, KO with the server's message, or the generic error. A
 * network failure gives KO with the network error string and a null payload.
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
import com.lantetor.sprinthub.driverapp.models.request.External
import com.lantetor.sprinthub.driverapp.models.request.MobileClient
import com.lantetor.sprinthub.driverapp.models.response.AuthenticateDriverRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthenticateDriver {
    companion object{
        const val TAG: String = "AuthenticateDriver"


        /**
         * Synchronization ends once the call is enqueued, so two logins started close together can
         * still have replies arriving in either order.
         */
        @Synchronized
        fun execute(
            context: Context,
            username: String,
            password: String,
            company: String,
            callback: (result: ApiResult<ApiResponse<AuthenticateDriverRes>>) -> Unit
        ) {
            // The shared RetrofitClient.api service is used here.
            val api = RetrofitClient.api

            // The last argument is the device language; the six values must stay in this
            // constructor order.
            val user = MobileClient(
                MobileUtils.deviceOsName, //OS
                MobileUtils.getDeviceOsVersion(context), //osVersion
                MobileUtils.getDeviceModel(context), //deviceModel
                MobileUtils.appCode, //appCode
                MobileUtils.deviceAppVersion, //appVersion
                MobileUtils.language
            )

            val external = External(
                company, user
            )

            // The order is external, password, username, so the two strings must not be swapped.
            val req = AuthenticateDriverReq(
                external,
                password,
                username
            )
            api.authenticateDriver(
                req
            ).enqueue(object : Callback<ApiResponse<AuthenticateDriverRes>> {
                override fun onResponse(
                    call: Call<ApiResponse<AuthenticateDriverRes>>,
                    response: Response<ApiResponse<AuthenticateDriverRes>>
                ) {
                    // Null means neither the body nor the error body could be turned into an
                    // ApiResponse.
                    var baseResult: ApiResponse<AuthenticateDriverRes>? = null

                    if (response.isSuccessful) {
                        baseResult = response.body()
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                // Decoding with the raw ApiResponse class lets a rejected login
                                // still expose its success flag and error; malformed JSON is only
                                // printed and leaves baseResult null.
                                baseResult = Gson().fromJson(errorBody.string(), ApiResponse::class.java) as ApiResponse<AuthenticateDriverRes>?
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    // The status code drives both the analytics event name and the extra message
                    // added for a 500.
                    val code = response.code()
                    context?.let {
                        val eventName = "api_response_$code"

                        val params = when (code) {
                            500 -> {
                                // For a 500 with an unreadable body the message is "un parsable
                                // body"; with a body but no error text it is "error message not
                                // found".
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

                        // The logged path is whatever follows the last "/api" in the request URL.
                        Logger.getInstance(context)(
                            "BaseResponse",
                            eventName + ", " + params["url"].toString().split("/api").last()
                        )
                        // The same params bundle goes to Firebase Analytics under an event such as
                        // api_response_401.
                        FirebaseAnalytics.getInstance(context).logEvent(eventName, params)
                    }

                    // A parsed body with success true gives OK and an empty message; success false
                    // with an error gives KO with that error's text; anything else gives the
                    // generic error.
                    val commonResult =
                        if (baseResult != null) {
                            if (baseResult.success) {
                                ApiResult(ApiResultType.OK, "", baseResult)
                            } else {
                                when(val error = baseResult.error) {
                                    null -> createGenericError(context)
                                    else -> ApiResult(ApiResultType.KO, error.errorMessage(), baseResult)
                                }
                            }
                        } else {
                            createGenericError(context)
                        }

                    callback(commonResult)
                }

                override fun onFailure(call: Call<ApiResponse<AuthenticateDriverRes>>, t: Throwable) {
                    // Any transport or conversion failure reaches this point, and the caller gets
                    // the same localized network error text.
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
