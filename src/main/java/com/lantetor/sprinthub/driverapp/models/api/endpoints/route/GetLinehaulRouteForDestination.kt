/*
 * Looks up linehaul route data for a destination and returns the answer asynchronously as an
 * ApiResult. The caller's parameters and a bearer header built from the stored token are sent
 * through the shared Retrofit client. In onResponse, LoginPreferences first vets the HTTP status.
 * A passing response has its body taken from the converter on success or parsed from the error
 * body with Gson. It is then logged, reported to Firebase Analytics and mapped to OK or KO. A
 * rejected status or a failed call gives the caller a KO with the network error string and no
 * data.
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
import com.lantetor.sprinthub.driverapp.models.response.GetLinehaulRouteForDestinationRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetLinehaulRouteForDestination {
    companion object {
        const val TAG = "GetLinehaulRouteForDestination"

        /**
         * Synchronizing on the companion only serializes creating and enqueuing the call; the
         * response arrives later through Retrofit's callback, outside the lock.
         */
        @Synchronized
        fun execute(
            context: Context,
            params: Map<String, String>,
            callback: (ApiResult<ApiResponse<GetLinehaulRouteForDestinationRes>>) -> Unit
        ) {
            val instance = LoginPreferences.getInstance(context)
            // params is forwarded to the API method unchanged, alongside the authorization header
            // formatted from the authenticate_bearer resource and the stored token.
            RetrofitClient.api.getLinehaulRouteForDestination(
                params = params,
                authHeader = String.format(context.getString(R.string.authenticate_bearer), instance.authToken)
            ).enqueue(object : Callback<ApiResponse<GetLinehaulRouteForDestinationRes>> {
                override fun onResponse(
                    call: Call<ApiResponse<GetLinehaulRouteForDestinationRes>>,
                    response: Response<ApiResponse<GetLinehaulRouteForDestinationRes>>
                ) {
                    // When the status check reports false, nothing is parsed or tracked and the
                    // caller receives a network error instead.
                    instance.checkErrorCode(response.code(), context) { check ->
                        if (check) {
                            // Non-2xx responses leave body() null, so the error payload is read
                            // from errorBody to recover the server's success flag and error
                            // message.
                            val body: ApiResponse<GetLinehaulRouteForDestinationRes>? = if (response.isSuccessful) {
                                response.body()
                            } else {
                                var parsableBody:  ApiResponse<GetLinehaulRouteForDestinationRes>? = null
                                response.errorBody()?.let {
                                    try {
                                        // ResponseBody.string() consumes the stream, so it is read
                                        // once here. A JsonSyntaxException leaves parsableBody
                                        // null, and the result becomes a generic error.
                                        parsableBody = Gson().fromJson(it.string(), ApiResponse::class.java) as  ApiResponse<GetLinehaulRouteForDestinationRes>?
                                    } catch(ex: JsonSyntaxException) {
                                        ex.printStackTrace()
                                    }
                                }
                                parsableBody
                            }

                            // BASE RESPONSE TRACKING
                            context?.let {
                                // Each status gets its own analytics event name, so 500 becomes
                                // api_response_500. Inside this block, the Bundle declared next
                                // shadows the request params map.
                                val event = "api_response_${response.code()}"
                                val params: Bundle
                                if (response.code() != 500) {
                                    params = bundleOf(
                                        "code" to response.code().toString(),
                                        "url" to response.raw().request().url().toString()
                                    )
                                } else {
                                    // For a 500 the message is the parsed error text. It is "error
                                    // message not found" if the parsed body has no error, or "un
                                    // parsable body" if body is null.
                                    val _message = body?.let { parsed ->
                                        parsed.error?.errorMessage() ?: "error message not found"
                                    } ?: "un parsable body"
                                    params = bundleOf(
                                        "code" to response.code().toString(),
                                        "url" to response.raw().request().url().toString(),
                                        "message" to _message
                                    )
                                }
                                // Splitting the URL on "/api" and keeping the last piece logs just
                                // the path after it, so a URL ending in /api/x/y logs /x/y.
                                Logger.getInstance(it).invoke(
                                    "BaseResponse",
                                    "$event, ${params["url"].toString().split("/api").last()}"
                                )
                                FirebaseAnalytics.getInstance(it).logEvent(event, params)
                            }

                            // A body with success true is returned as OK. success false with an
                            // error gives KO with that message and the body as data. Anything
                            // else, including a null body, becomes createGenericError.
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

                // Transport errors such as timeouts end here. The Throwable is not forwarded, so
                // the caller gets the same result as for a rejected status.
                override fun onFailure(
                    call: Call<ApiResponse<GetLinehaulRouteForDestinationRes>>,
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
