/*
 * Sends a request marking clinic notes as read and turns the server's reply into an ApiResult for
 * the caller; enqueue instead records the same request locally. execute builds a bearer token from
 * LoginPreferences and enqueues the Retrofit call. On a reply, checkErrorCode first decides
 * whether the body is processed; if so, the success or error body is parsed, an analytics event is
 * logged and a mapped ApiResult goes to the callback. enqueue makes no network call: on an IO
 * coroutine it stores the request through saveRequest, flags the listed orders as read in DriveDb,
 * then runs its optional callback.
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
import com.lantetor.sprinthub.driverapp.models.request.SetClinicNoteReadReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetClinicNoteRead {
    companion object {
        const val TAG = "SetClinicNoteRead"

        @Synchronized
        fun execute(
            context: Context,
            setClinicNoteReadReq: SetClinicNoteReadReq,
            callback: (ApiResult<Any>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)

            // The string resource is a format pattern that receives the stored authToken; the
            // result is passed to the API call with the request body.
            val token = String.format(
                context.getString(R.string.authenticate_bearer),
                loginPreferences.authToken
            )

            RetrofitClient.api.setClinicNoteRead(
                setClinicNoteReadReq,
                token
            ).enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    // Only when checkErrorCode hands true to its lambda is the body read;
                    // otherwise the caller gets the same KO network_error result as onFailure.
                    loginPreferences.checkErrorCode(
                        response.code(),
                        context
                    ) { code403ShowError ->

                        if (code403ShowError) {
                            // A 2xx reply uses the converted body, which can be null when the
                            // server sent none; any other status has its raw error body parsed by
                            // hand so the server's error message is still reachable.
                            val responseBody = if (response.isSuccessful) {
                                response.body()
                            } else {
                                response.errorBody()?.let { errorBody ->
                                    try {
                                        val gson = Gson()
                                        // string() consumes the error stream once; malformed JSON
                                        // yields null here, which later maps to the generic error.
                                        gson.fromJson(
                                            errorBody.string(),
                                            ApiResponse::class.java
                                        )
                                    } catch (exception: JsonSyntaxException) {
                                        exception.printStackTrace()
                                        null
                                    }
                                }
                            }

                            val statusCode = response.code()
                            // For example, status 500 gives the event api_response_500; only 500
                            // adds a message entry, and every other code sends just code and url.
                            val event = "api_response_$statusCode"
                            val analyticsBundle = when (statusCode){
                                HttpURLConnection.HTTP_INTERNAL_ERROR -> bundleOf(
                                    "code" to statusCode.toString(),
                                    "url" to response.raw().request().url().toString(),
                                    "message" to responseBody.let{
                                        if(it is ApiResponse<*> )
                                            it.error?.errorMessage() ?: "error message not found"
                                        else
                                            "un parsable body"
                                    }
                                )
                                else -> bundleOf(
                                    "code" to statusCode.toString(),
                                    "url" to response.raw().request().url().toString()
                                )
                            }
                            // Only the text after the last /api is logged, e.g. a URL ending in
                            // /api/orders/read logs /orders/read; a URL without /api is logged
                            // whole.
                            Logger.getInstance(context).invoke("BaseResponse" , "${event}, ${analyticsBundle.get("url").toString().split("/api").last()}")
                            FirebaseAnalytics.getInstance(context).logEvent(
                                event,
                                analyticsBundle
                            )

                            // success true gives OK with an empty message and the whole
                            // ApiResponse as data; success false with an error object gives KO
                            // with errorMessage(); a null body, a non-ApiResponse body or a
                            // missing error object all fall back to createGenericError.
                            val apiResult =
                                if (responseBody != null) {

                                    if (responseBody is ApiResponse<*>) {

                                        if (responseBody.success) {
                                            ApiResult(
                                                ApiResultType.OK,
                                                "",
                                                responseBody

                                            )
                                        } else {
                                            val error = responseBody.error

                                            error?.let {
                                                ApiResult(
                                                    ApiResultType.KO,
                                                    error.errorMessage(),
                                                    responseBody
                                                )

                                            } ?: createGenericError(context)
                                        }

                                    } else {
                                        createGenericError(context)
                                    }

                                } else {
                                    createGenericError(context)
                                }


                            callback(apiResult)
                        }else
                        callback(
                            ApiResult(
                                type = ApiResultType.KO,
                                errorMessage = context.getString(R.string.network_error),
                                data = null
                            )
                        )
                    }
                }

                // Any transport failure, such as no connection or a timeout, reports network_error
                // with null data and logs no analytics event.
                override fun onFailure(
                    call: Call<ApiResponse<Any>>,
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

        /**
         * Returns the launched Job at once; the DAO work and the callback run later on
         * Dispatchers.IO, so the callback is not on the main thread.
         */
        fun enqueue(
            context: Context,
            value:SetClinicNoteReadReq,
            callback: (() -> Unit)? = null
        ) = CoroutineScope(Dispatchers.IO).launch {
            DriveDb
                .getInstance(context)
                .driveDao()
                .apply {
                    // saveRequest may return null; listOfNotNull then passes an empty list and
                    // nothing is cached, but the orders below are still marked read.
                    setCacheListWithUserId(
                        listOfNotNull(
                            value.saveRequest(context)
                        ),
                        context
                    )
                    // Every order in the request is flagged read by its id; an empty orders list
                    // passes an empty array.
                    setIsRead(
                        value.orders.map {
                            it.id
                        }.toTypedArray()
                    )
                }
            // Reached only after both DAO calls return; if either throws, the coroutine ends
            // without invoking the callback.
            callback?.invoke()
        }


    }
}
