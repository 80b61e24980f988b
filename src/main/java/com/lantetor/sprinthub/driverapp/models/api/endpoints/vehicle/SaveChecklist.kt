/*
 * Uploads a filled-in checklist request to the server with the stored bearer token and reports the
 * outcome to a callback as an ApiResult<Any>. The enqueued call turns a transport failure into a
 * KO network-error result. An HTTP response goes through the login preferences' error-code check,
 * has its body parsed, is logged to Firebase Analytics, and is then mapped to OK, KO with the
 * server message, or a generic error.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.SaveChecklistReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveChecklist {

    companion object {

        const val TAG = "SaveChecklist"

        /**
         * The lock covers only building and enqueuing the request; responses arrive later on
         * Retrofit's callback, outside the lock.
         */
        @Synchronized
        fun execute(
            context: Context,
            saveChecklist: SaveChecklistReq,
            callback: (ApiResult<Any>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The header value is the authenticate_bearer resource with the saved auth token
            // substituted into it.
            val bearer = String.format(context.getString(
                R.string.authenticate_bearer
            ), loginPreferences.authToken)
            // The request object becomes the call's body and the bearer string its authorization
            // argument.
            RetrofitClient.api.saveChecklist(saveChecklist, bearer).enqueue(object:
                Callback<ApiResponse<Any>> {
                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    callback.invoke(ApiResult(
                        ApiResultType.KO,
                        context.getString(R.string.network_error),
                        null
                    ))
                }

                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    // A false answer from checkErrorCode ends handling with a network-error
                    // result, skipping parsing and analytics.
                    loginPreferences.checkErrorCode(response.code(), context) {
                        if (!it) {
                            callback.invoke(ApiResult(
                                ApiResultType.KO,
                                context.getString(R.string.network_error),
                                null
                            ))
                            return@checkErrorCode
                        }
                        // Error statuses leave body() null, so the raw error body is decoded with
                        // Gson; invalid JSON becomes null rather than an exception.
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
                            // Every status logs its code and URL under "api_response_<code>". Only
                            // 500 adds a message, taken from the parsed error or from a fallback
                            // text.
                            val bundle = if (code != 500) bundleOf(
                                "code" to code.toString(),
                                "url" to response.raw().request().url().toString()
                            ) else bundleOf(
                                "code" to code.toString(),
                                "url" to response.raw().request().url().toString(),
                                "message" to if (body is ApiResponse<*>) (body.error?.errorMessage() ?: "error message not found") else "un parsable body"
                            )
                            // The logged path is whatever follows the last "/api" in the request
                            // URL.
                            Logger.getInstance(context).invoke("BaseResponse", "$key, ${bundle.get("url").toString().split("/api").last()}")
                            logEvent(key, bundle)
                        }
                        // A successful flag yields OK with an empty message. A failed flag with an
                        // error object yields KO with its message. Anything else, including a null
                        // body, gives createGenericError.
                        callback.invoke((body as? ApiResponse<Any>)?.run {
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
    }
}
