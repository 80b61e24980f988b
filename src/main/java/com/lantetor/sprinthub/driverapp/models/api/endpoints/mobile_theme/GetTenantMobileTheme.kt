/*
 * Requests one tenant's mobile theme, sending a caller-supplied parameter map together with a
 * bearer token, and reports an ApiResult through a callback. execute formats the header, enqueues
 * the Retrofit call and returns at once. On response it parses the envelope from the success body
 * or the error body, records an analytics event named after the status code and writes a log line.
 * It then chooses OK, KO with the server message, or a generic error. Network-level failures map
 * to KO with the network error string.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.mobile_theme

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.response.GetMobileTenantThemesRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetTenantMobileTheme {


    companion object {

        const val TAG = "GetTenantMobileTheme"

        /**
         * Synchronization guards only call creation and enqueue, not the asynchronous callbacks.
         */
        @Synchronized
        fun execute(context: Context, params: MutableMap<String, String>, accessToken: String, callback: (ApiResult<ApiResponse<GetMobileTenantThemesRes>>) -> Unit) {
            // The token is inserted into the authenticate_bearer format resource to form the
            // header value.
            val bearerToken = String.format(context.getString(R.string.authenticate_bearer), accessToken)
            RetrofitClient.apiServiceHost(context)
                .getTenantMobileTheme(params,bearerToken)
                .enqueue(object : Callback<ApiResponse<GetMobileTenantThemesRes>> {
                    override fun onResponse(call: Call<ApiResponse<GetMobileTenantThemesRes>>, response: Response<ApiResponse<GetMobileTenantThemesRes>>) {
                        // Get response body
                        val body: ApiResponse<GetMobileTenantThemesRes>? = if (response.isSuccessful) response.body() else (response.errorBody()?.string()?.let { try {
                            // An error body is parsed against the raw ApiResponse class, so the
                            // generic type is not checked; the code below relies only on success
                            // and error.
                            Gson().fromJson(it, ApiResponse::class.java) as ApiResponse<GetMobileTenantThemesRes>?
                        }
                        catch (ex: JsonSyntaxException) {
                            ex.printStackTrace()
                            // Unparsable error JSON leaves body null, which ends in
                            // createGenericError.
                            null
                        }})

                        // Send analytics status
                        context?.let {
                            val statusCode = response.code()
                            val eventKey = "api_response_${statusCode}"
                            // For any status other than 500, the bundle holds only code and url.
                            // At 500 it also carries the server's error message or a fallback
                            // string.
                            val params = if (statusCode != 500) {
                                bundleOf(
                                    "code" to statusCode.toString(),
                                    "url" to response.raw().request().url().toString()
                                )
                            }
                            else {
                                bundleOf(
                                    "code" to statusCode.toString(),
                                    "url" to response.raw().request().url().toString(),
                                    "message" to if (body is ApiResponse<*>) body.error?.errorMessage() ?: "error message not found" else "un parsable body"
                                )
                            }
                            // The log keeps only the part after the last "/api" in the request
                            // URL, for example /theme from a URL ending in /api/theme.
                            Logger.getInstance(context).invoke("BaseResponse", "$eventKey, ${params["url"].toString().split("/api").last()}")
                            FirebaseAnalytics.getInstance(it).logEvent(eventKey, params)
                        }

                        // invoke callback
                        callback(
                            if (body!= null) {
                                if (body is ApiResponse<*>) {
                                    // Only an explicit true counts as success; a missing flag is
                                    // treated like false.
                                    if (body.success == true) {
                                        ApiResult(ApiResultType.OK, "", body)
                                    } else {
                                        body.error?.let {
                                            // The KO result carries the server's message plus the
                                            // parsed body. A missing error object produces the
                                            // generic error.
                                            return@let ApiResult(ApiResultType.KO, it.errorMessage(), body)
                                        } ?: createGenericError(context)
                                    }
                                } else {
                                    createGenericError(context)
                                }
                            }
                            else {
                                createGenericError(context)
                            }
                        )
                    }

                    override fun onFailure(call: Call<ApiResponse<GetMobileTenantThemesRes>>, t: Throwable) {
                        // Every transport failure gets the same localized message and a null body.
                        callback(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null))
                    }
                })
        }

    }

}
