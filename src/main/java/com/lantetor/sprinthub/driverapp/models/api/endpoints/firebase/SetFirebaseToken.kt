/*
 * Sends a Firebase token request to the backend, or stores it in a local cache to be sent later.
 * `execute` builds a bearer header from the saved auth token and enqueues the Retrofit call. On a
 * response, `LoginPreferences.checkErrorCode` decides whether to go on. If it does, the success
 * body or the error body is parsed into an `ApiResponse`, an analytics event named after the HTTP
 * code is logged, and the outcome is mapped to an `ApiResult` for the callback. `enqueue` does not
 * call `execute`; it only writes to the cache database.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.firebase

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.SetFirebaseTokenReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetFirebaseToken {

    companion object {
        const val TAG = "SetFirebaseToken"

        /**
         * The lock covers only building and enqueuing the call; the response arrives later on
         * another path, so the callbacks run outside it.
         */
        @Synchronized
        fun execute(
            context: Context,
            setFirebaseTokenReq: SetFirebaseTokenReq,
            callback: (ApiResult<Any>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The auth token saved in login preferences is put into the resource format string to
            // form the Authorization header value.
            val authorization = String.format(context.getString(R.string.authenticate_bearer), loginPreferences.authToken)

            RetrofitClient.api.setFirebaseToken(setFirebaseTokenReq, authorization).enqueue(object: Callback<ApiResponse<Any>> {

                override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {

                    // The response code is passed to `checkErrorCode`, which calls the lambda with
                    // a Boolean. Only `true` leads to body parsing, analytics and result mapping.
                    loginPreferences.checkErrorCode(response.code(), context) {
                        if (it) {
                            // On a 2xx response the converted body is used. Otherwise the raw
                            // error body is parsed with Gson. A missing body or malformed JSON
                            // leaves `result` null, which ends as a generic error below.
                            val result = (if (response.isSuccessful) {
                                response.body()
                            } else {
                                val body = response.errorBody()
                                if (body != null) {
                                    try {
                                        val strError = body.string()
                                        Gson().fromJson(strError, ApiResponse::class.java) as ApiResponse<Any>?
                                    } catch (ex: JsonSyntaxException) {
                                        ex.printStackTrace()
                                        null
                                    }
                                } else {
                                    null
                                }
                            })

                            val code = response.code()
                            context?.let {
                                // A 404 response, for example, logs the event "api_response_404".
                                val event = "api_response_${code}"

                                // Server errors (500) also carry the error message in the analytics event
                                val bundle = if (code == 500) {
                                    // The message falls back to fixed placeholder text when the
                                    // parsed body has no error or the body could not be parsed.
                                    val message = when(result) {
                                        is ApiResponse<*> -> result.error?.errorMessage() ?: "error message not found"
                                        else -> "un parsable body"
                                    }
                                    bundleOf("code" to code.toString(), "url" to response.raw().request().url().toString(), "message" to message)
                                } else {
                                    bundleOf("code" to code.toString(), "url" to response.raw().request().url().toString())
                                }

                                // Only the text after the last "/api" is kept, so a URL ending in
                                // "/api/v1/token" logs "/v1/token". A URL without "/api" is logged
                                // whole.
                                val path = "${bundle.get("url")}".split("/api").last()

                                Logger.getInstance(context).invoke("BaseResponse", "$event, $path")
                                FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
                            }

                            // A successful body gives OK with an empty message. A failed body with
                            // an error gives KO with that error's message. A failed body with no
                            // error, or no body at all, gives the generic error.
                            val apiResponse = when (result) {
                                is ApiResponse<*> -> {
                                    if (result.success)
                                        ApiResult(ApiResultType.OK, "", result)
                                    else {
                                        if (result.error != null) {
                                            val error = result.error
                                            ApiResult(
                                                ApiResultType.KO,
                                                error.errorMessage(),
                                                result
                                            )
                                        } else
                                            createGenericError(context)
                                    }
                                }
                                else -> createGenericError(context)
                            }
                            callback(apiResponse)
                        } else {
                            // When `checkErrorCode` reports false, the caller gets the same KO
                            // network-error result as a transport failure.
                            callback(
                                ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null)
                            )
                        }
                    }
                }

                // Reached when no HTTP response is obtained at all, so there is no status code to
                // check or log.
                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    callback(
                        ApiResult(
                            ApiResultType.KO, context.getString(R.string.network_error), null
                        )
                    )
                }
            })
        }

        // Stores the request in the local cache so it can be sent later
        fun enqueue(context: Context, setFirebaseTokenReq: SetFirebaseTokenReq, callback: (() -> Unit)? = null): Job {
            // A fresh scope is made on every call. With `Main.immediate`, the block starts at once
            // when the caller is already on the main thread. The returned Job lets the caller
            // cancel or wait for the cache write.
            val scope = CoroutineScope(Dispatchers.Main.immediate)

            return scope.launch {
                // If `saveRequest` returns null, an empty list is still handed to the DAO. The
                // optional callback runs only after the cache write has finished.
                listOfNotNull(setFirebaseTokenReq.saveRequest(context)).run {
                    val driveDao = DriveDb.getInstance(context).driveDao()
                    driveDao.setCacheListWithUserId(this, context)

                    callback?.invoke()
                }
            }

        }
    }


}
