/*
 * Sends a GenerateEtaErrorCodeReq to the server through Retrofit with a bearer token, or stores it
 * in the local database cache for later. In execute, LoginPreferences.checkErrorCode first vets
 * the HTTP status. The successful body, or the parsed error body, then becomes an ApiResponse. An
 * analytics event is logged for the status code, and the outcome is mapped to an OK or KO
 * ApiResult for the callback. Transport failures and rejected status codes both produce a KO
 * result carrying the network_error text and no payload.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.order

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.GenerateEtaErrorCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GenerateEtaErrorCode {

    companion object {
        const val TAG = "GenerateEtaErrorCode"

        /**
         * The lock covers only building the token and queuing the call; Retrofit's enqueue returns
         * at once, so responses are handled outside the lock.
         */
        @Synchronized
        fun execute(
            context: Context,
            generateEtaErrorCodeReq: GenerateEtaErrorCodeReq,
            callback: (ApiResult<ApiResponse<String>>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // Fills the authenticate_bearer format resource with the stored auth token, giving the
            // header value passed alongside the request.
            val token = String.format(
                context.getString(R.string.authenticate_bearer),
                loginPreferences.authToken
            )

            RetrofitClient.api
                .generateEtaErrorCode(generateEtaErrorCodeReq, token)
                .enqueue(object : Callback<ApiResponse<String>> {
                    override fun onResponse(
                        call: Call<ApiResponse<String>>,
                        response: Response<ApiResponse<String>>
                    ) {
                        // The status code is checked before the body is examined; when
                        // checkErrorCode reports false, the body is ignored and the caller gets
                        // the network error result instead.
                        loginPreferences.checkErrorCode(
                            response.code(),
                            context
                        ) { success ->
                            if (success) {
                                // For a 2xx status the body is used as is and may be null; for
                                // other statuses the error body is parsed, and missing or
                                // malformed JSON leaves result null.
                                val result = if (response.isSuccessful) {
                                    response.body()
                                } else {
                                    val gson = Gson()
                                    var error: ApiResponse<String>? = null
                                    val errorBody = response.errorBody()
                                    if (errorBody != null) {
                                        try {
                                            // Gson is given the raw ApiResponse class, so the type
                                            // of the data field is not checked and the cast cannot
                                            // verify it.
                                            @Suppress("UNCHECKED_CAST")
                                            error = gson.fromJson(
                                                errorBody.string(),
                                                ApiResponse::class.java
                                            ) as ApiResponse<String>?
                                        } catch (e: JsonSyntaxException) {
                                            e.printStackTrace()
                                        }
                                    }
                                    error
                                }

                                val code = response.code()
                                // Builds one event per status code, e.g. status 404 gives
                                // "api_response_404" with the code and request URL as parameters.
                                context?.let { ctx ->
                                    val eventName = "api_response_$code"
                                    val params = when (code) {
                                        // Only a 500 adds a message: the error's message, "error
                                        // message not found" if the body has no error object, or
                                        // "un parsable body" if nothing could be parsed.
                                        500 -> {
                                            val errorMessage = if (result != null) {
                                                result.error?.errorMessage()
                                                    ?: "error message not found"
                                            } else {
                                                "un parsable body"
                                            }
                                            bundleOf(
                                                "code" to code.toString(),
                                                "url" to response.raw().request().url().toString(),
                                                "message" to errorMessage
                                            )
                                        }
                                        else -> {
                                            bundleOf(
                                                "code" to code.toString(),
                                                "url" to response.raw().request().url().toString()
                                            )
                                        }
                                    }

                                    Logger.getInstance(ctx)("BaseResponse", "$eventName, ${params["url"].toString().split("/api").last()}")
                                    FirebaseAnalytics.getInstance(ctx)
                                        .logEvent(eventName, params)
                                }

                                // A body with success true becomes OK with an empty message.
                                // Success false with an error object becomes KO with that error's
                                // message. Every other case, including a null body, becomes the
                                // generic error.
                                val finalResponse = if (result != null) {
                                    if (result.success) {
                                        ApiResult(ApiResultType.OK, "", result)
                                    } else {
                                        result.error?.let {
                                            ApiResult(ApiResultType.KO, it.errorMessage(), result)
                                        } ?: createGenericError(context)
                                    }
                                } else {
                                    createGenericError(context)
                                }
                                callback(finalResponse)
                            } else {
                                callback(
                                    ApiResult(
                                        ApiResultType.KO,
                                        context.getString(R.string.network_error),
                                        null
                                    )
                                )
                            }
                        }
                    }

                    // Runs when no HTTP response arrived, so checkErrorCode is not consulted and
                    // no analytics event is logged.
                    override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
                        callback(
                            ApiResult(
                                ApiResultType.KO,
                                context.getString(R.string.network_error),
                                null
                            )
                        )
                    }
                })
        }

        // Stores the request in the local cache, then notifies the caller
        fun enqueue(context: Context, value: GenerateEtaErrorCodeReq, callback: (() -> Unit)? = null)
                = with(CoroutineScope(Dispatchers.Main.immediate)) {
            // Dispatchers.Main.immediate runs the coroutine body without re-dispatching when the
            // caller is already on the main thread.
            launch {
                // If saveRequest returns null, listOfNotNull yields an empty list, and that empty
                // list is still handed to the cache write.
                val list = listOfNotNull(value.saveRequest(context))
                DriveDb.getInstance(context)
                    .driveDao()
                    .setCacheListWithUserId(list, context)
                // The optional callback runs only after the cache write call has returned, so the
                // caller is notified after the store.
                callback?.invoke()
            }
        }
    }
}
