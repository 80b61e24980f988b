/*
 * Requests the list of available routes through the shared Retrofit client and reports the outcome
 * asynchronously as an ApiResult. execute builds the bearer header from the token in
 * LoginPreferences and enqueues the call. onResponse lets that same preferences object vet the
 * HTTP status. If the status passes, it takes the typed body on success or parses the error body
 * with Gson otherwise. The response is then logged, sent to Firebase Analytics and mapped to an OK
 * or KO result. A rejected status or a transport failure yields a KO carrying the network error
 * text.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.route

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.response.GetAvailableRouteRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetAvailable {
    companion object {
        const val TAG = "GetAvailable"

        /**
         * The lock covers only building and enqueuing the request. enqueue returns at once and
         * Retrofit delivers onResponse or onFailure later, so response handling is not serialized
         * by it.
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (ApiResult<ApiResponse<ItemsTotalCount<GetAvailableRouteRes>>>) -> Unit
        ) {
            // Kept in scope because onResponse reuses it to vet the status code, not only to read
            // the token.
            val instance = LoginPreferences.getInstance(context)
            // The authenticate_bearer resource is used as a format pattern with the stored
            // authToken substituted into it.
            RetrofitClient.api.routeGetAvailable(
                authHeader = String.format(context.getString(R.string.authenticate_bearer), instance.authToken)
            ).enqueue(object : Callback<ApiResponse<ItemsTotalCount<GetAvailableRouteRes>>> {
                override fun onResponse(
                    call: Call<ApiResponse<ItemsTotalCount<GetAvailableRouteRes>>>,
                    response: Response<ApiResponse<ItemsTotalCount<GetAvailableRouteRes>>>
                ) {
                    // The Boolean passed to this lambda picks the path: true maps the response
                    // below, false skips parsing and tracking and reports a network error.
                    instance.checkErrorCode(response.code(), context) { check ->
                        if (check) {
                            // Retrofit's converter fills body() only for 2xx codes. For other
                            // codes the server's JSON is in errorBody and is parsed by hand so its
                            // error message can still reach the caller.
                            val body: ApiResponse<ItemsTotalCount<GetAvailableRouteRes>>? = if (response.isSuccessful) {
                                response.body()
                            } else {
                                var parsableBody:  ApiResponse<ItemsTotalCount<GetAvailableRouteRes>>? = null
                                response.errorBody()?.let {
                                    try {
                                        // Only JsonSyntaxException is caught; on malformed JSON
                                        // parsableBody stays null, which later becomes a generic
                                        // error result.
                                        parsableBody = Gson().fromJson(it.string(), ApiResponse::class.java) as  ApiResponse<ItemsTotalCount<GetAvailableRouteRes>>?
                                    } catch(ex: JsonSyntaxException) {
                                        ex.printStackTrace()
                                    }
                                }
                                parsableBody
                            }

                            // BASE RESPONSE TRACKING
                            context?.let {
                                // The status code is part of the event name, so a 404 is logged as
                                // api_response_404.
                                val event = "api_response_${response.code()}"
                                val params: Bundle
                                // Only a 500 carries a message parameter: the parsed error text,
                                // "error message not found" when the body parsed but has no error,
                                // or "un parsable body" when no body could be read.
                                if (response.code() != 500) {
                                    params = bundleOf(
                                        "code" to response.code().toString(),
                                        "url" to response.raw().request().url().toString()
                                    )
                                } else {
                                    val _message = body?.let { parsed ->
                                        parsed.error?.errorMessage() ?: "error message not found"
                                    } ?: "un parsable body"
                                    params = bundleOf(
                                        "code" to response.code().toString(),
                                        "url" to response.raw().request().url().toString(),
                                        "message" to _message
                                    )
                                }
                                // The log line keeps only what follows the last "/api" in the URL,
                                // so a URL ending in /api/route/available prints
                                // "api_response_200, /route/available".
                                Logger.getInstance(it).invoke(
                                    "BaseResponse",
                                    "$event, ${params["url"].toString().split("/api").last()}"
                                )
                                FirebaseAnalytics.getInstance(it).logEvent(event, params)
                            }

                            // success true gives OK with the whole response as data. success false
                            // with an error object gives KO with that message and the body kept as
                            // data. success false without an error, or a null body, falls back to
                            // createGenericError.
                            val result = body?.let {
                                if (it.success) {
                                    ApiResult(
                                        type = ApiResultType.OK,
                                        errorMessage = "",
                                        data = it
                                    )
                                } else {
                                    it.error?.let {
                                        ApiResult(
                                            type = ApiResultType.KO,
                                            errorMessage = it.errorMessage(),
                                            data = body
                                        )
                                    } ?: createGenericError(context)
                                }
                            } ?: kotlin.run {
                                createGenericError(context)
                            }
                            callback(result)
                        } else {
                            callback(
                                ApiResult(
                                    type = ApiResultType.KO,
                                    errorMessage = context.getString(R.string.network_error),
                                    data = null
                                )
                            )
                        }
                    }
                }

                // Reached when the request could not complete, for example with no connection. The
                // throwable is dropped, and the caller gets the same KO network error as for a
                // rejected status.
                override fun onFailure(
                    call: Call<ApiResponse<ItemsTotalCount<GetAvailableRouteRes>>>,
                    t: Throwable
                ) {
                    callback(
                        ApiResult(
                            type = ApiResultType.KO,
                            errorMessage = context.getString(R.string.network_error),
                            data = null
                        )
                    )
                }
            })
        }
    }
}
