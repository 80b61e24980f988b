/*
 * Fetches the list of pickup order status types and delivers it through a callback as an
 * ApiResult. The request carries only the bearer header built from the saved auth token, and
 * execute enqueues it without waiting for the answer. When the server answers, onResponse takes
 * the response body, or on a non-2xx code the error body parsed by Gson. It reports that response
 * as an analytics event and a log line, then reduces it to OK, KO or a generic error. A call that
 * gets no usable response yields KO with the network error string.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.warehouse

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.response.GetPickupOrderStatusTypesRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetPickupOrderStatusTypes {
    companion object {
        const val TAG: String = "GetPickupOrderStatusTypes"

        /**
         * The lock covers only the enqueue step. Two callers still get two independent requests
         * and two callbacks, in whichever order the responses arrive.
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (result: ApiResult<ApiResponse<GetPickupOrderStatusTypesRes>>) -> Unit
        ) {
            val preferences = LoginPreferences.getInstance(context)
            val token = String.format(
                context.getString(R.string.authenticate_bearer),
                preferences.authToken
            )
            RetrofitClient.api.getPickupOrderStatusTypesRes(token)
                .enqueue(object : Callback<ApiResponse<GetPickupOrderStatusTypesRes>> {
                    override fun onResponse(
                        call: Call<ApiResponse<GetPickupOrderStatusTypesRes>>,
                        response: Response<ApiResponse<GetPickupOrderStatusTypesRes>>
                    ) {

                        // body has a loose type because the success path returns a typed response
                        // while the error path returns a raw ApiResponse from Gson.
                        val body = if (response.isSuccessful) {
                            response.body()
                        } else {
                            try {
                                // string() reads the error body once. A null error body leaves
                                // bodyString null, which Gson returns as null.
                                val bodyString = response.errorBody()?.string()
                                Gson().fromJson(bodyString, ApiResponse::class.java)
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                                null
                            }
                        }

                        val code = response.code()
                        context?.let {
                            // Event names carry the status, so a 404 is logged as
                            // api_response_404.
                            val event = "api_response_$code"
                            val params = if (code != 500) {
                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString()
                                )
                            } else {
                                // On a 500 the message distinguishes a body with no error field
                                // from a body that could not be parsed.
                                val errorText = if (body is ApiResponse<*>) {
                                    body.error?.errorMessage() ?: "error message not found"
                                } else {
                                    "un parsable body"
                                }
                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString(),
                                    "message" to errorText
                                )
                            }
                            // The logged path is the part after the last "/api", so for
                            // ".../api/a/api/b" only "/b" is kept.
                            Logger.getInstance(context).invoke(
                                "BaseResponse",
                                "$event, ${
                                    params["url"].toString().split("/api").last()
                                }"
                            )
                            FirebaseAnalytics.getInstance(context).logEvent(event, params)
                        }

                        val result = if (body != null) {
                            if (body is ApiResponse<*>) {
                                // The cast is unchecked because generic types are erased. A body
                                // from the error path was parsed without the response type, so its
                                // data is not guaranteed to be a GetPickupOrderStatusTypesRes.
                                val b = body as ApiResponse<GetPickupOrderStatusTypesRes>
                                // OK is chosen from the body's success flag even on a non-2xx
                                // status. success false needs an error object to give KO with its
                                // message.
                                if (b.success) {
                                    ApiResult<ApiResponse<GetPickupOrderStatusTypesRes>>(
                                        ApiResultType.OK,
                                        "",
                                        b
                                    )
                                } else if (b.error != null) {
                                    ApiResult(ApiResultType.KO, b.error.errorMessage(), b)
                                } else {
                                    createGenericError(context)
                                }
                            } else {
                                createGenericError(context)
                            }
                        } else {
                            createGenericError(context)
                        }

                        callback.invoke(result)
                    }

                    override fun onFailure(
                        call: Call<ApiResponse<GetPickupOrderStatusTypesRes>>,
                        t: Throwable
                    ) {
                        // Unlike onResponse, this path writes no analytics event or log entry.
                        val result = ApiResult<ApiResponse<GetPickupOrderStatusTypesRes>>(
                            ApiResultType.KO,
                            context.getString(R.string.network_error),
                            null
                        )
                        callback.invoke(result)
                    }
                })
        }
    }
}
