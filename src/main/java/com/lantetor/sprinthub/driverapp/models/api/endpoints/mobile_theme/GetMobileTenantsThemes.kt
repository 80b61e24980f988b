/*
 * Fetches the list of mobile tenant themes over Retrofit with a bearer token and hands the outcome
 * to a callback as an ApiResult. The synchronized execute method builds the header value and
 * enqueues the call. On response it parses either the success body or the JSON error body, logs an
 * analytics event keyed by the HTTP status, and then maps the parsed envelope to OK, to KO with
 * the server's message, or to a generic error. Transport failures become KO with the localized
 * network error text.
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
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount
import com.lantetor.sprinthub.driverapp.utils.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetMobileTenantsThemes {

    companion object {

        const val TAG = "GetMobileTenantsThemes"

        /**
         * The lock covers only building and enqueuing the call, because enqueue returns at once
         * and the callbacks run later outside it, so responses are not serialized.
         */
        @Synchronized
        fun execute(context: Context, accessToken: String, callback: (ApiResult<ApiResponse<ItemsTotalCount<GetMobileTenantThemesRes>>>) -> Unit) {
            // The authenticate_bearer resource is used as a format string, and the raw token is
            // its only argument.
            val bearerToken = String.format(context.getString(R.string.authenticate_bearer), accessToken)
            RetrofitClient.apiServiceHost(context)
                .getMobileTenantThemes(bearerToken)
                .enqueue(object : Callback<ApiResponse<ItemsTotalCount<GetMobileTenantThemesRes>>> {
                    override fun onResponse(call: Call<ApiResponse<ItemsTotalCount<GetMobileTenantThemesRes>>>, response: Response<ApiResponse<ItemsTotalCount<GetMobileTenantThemesRes>>>) {
                        // Get response body
                        val body: ApiResponse<ItemsTotalCount<GetMobileTenantThemesRes>>? = if (response.isSuccessful) response.body() else (response.errorBody()?.string()?.let { try {
                            // Reading the error body with string() consumes it, so it is read once
                            // here. The raw ApiResponse class carries no type argument, which
                            // makes the cast unchecked; only envelope fields such as success and
                            // error are read from it below.
                            Gson().fromJson(it, ApiResponse::class.java) as ApiResponse<ItemsTotalCount<GetMobileTenantThemesRes>>?
                        }
                        catch (ex: JsonSyntaxException) {
                            ex.printStackTrace()
                            // Malformed JSON yields a null body, and the callback section below
                            // then reports a generic error.
                            null
                        }})

                        // Send analytics status
                        context?.let {
                            val statusCode = response.code()
                            val eventKey = "api_response_${statusCode}"
                            // Only status 500 adds a message: the server error text, a placeholder
                            // when the envelope has no error, or "un parsable body" when nothing
                            // was parsed.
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
                            // Only the URL text after the last "/api" is logged; for a URL ending
                            // in /api/themes the logged part is /themes.
                            Logger.getInstance(context).invoke("BaseResponse", "$eventKey, ${params["url"].toString().split("/api").last()}")
                            FirebaseAnalytics.getInstance(it).logEvent(eventKey, params)
                        }

                        // invoke callback
                        callback(
                            if (body!= null) {
                                if (body is ApiResponse<*>) {
                                    // success must be exactly true; a null or false value falls
                                    // through to the KO branch.
                                    if (body.success == true) {
                                        ApiResult(ApiResultType.OK, "", body)
                                    } else {
                                        body.error?.let {
                                            // KO keeps the whole body so the caller can inspect
                                            // it. An envelope without an error object gets the
                                            // generic error instead.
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

                    override fun onFailure(call: Call<ApiResponse<ItemsTotalCount<GetMobileTenantThemesRes>>>, t: Throwable) {
                        // The Throwable is not inspected, and the result carries no body.
                        callback(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null))
                    }
                })
        }

    }

}
