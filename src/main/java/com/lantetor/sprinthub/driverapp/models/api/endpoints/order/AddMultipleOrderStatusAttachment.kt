/*
 * Sends a batch of order status attachments to the server, and turns gallery selections into
 * request objects on a background thread. execute reads the stored auth token, enqueues the
 * Retrofit call, and in the response lets LoginPreferences.checkErrorCode decide whether to go on.
 * It then parses either the success body or the error body into an ApiResponse, logs an analytics
 * event named after the HTTP code, and maps the outcome to an OK or KO ApiResult. Both local
 * overloads call GallerySelector.send for each item off the main thread and post the non-null
 * results back to the main looper.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.order

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.request.AddOrderStatusAttachmentMultipleReq
import com.lantetor.sprinthub.driverapp.models.request.OrderAttachment
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.models.shared.GallerySelector
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.Executors

class AddMultipleOrderStatusAttachment {

    companion object {
        const val TAG: String = "AddMultipleOrderStatusAttachment"

        /**
         * The lock on the companion object is held only while the call is built and enqueued;
         * responses arrive later, so replies to several requests can still be handled at the same
         * time.
         */
        @Synchronized
        fun execute(
            context: Context,
            addOrderStatusAttachmentMultiple: AddOrderStatusAttachmentMultipleReq,
            callback: (ApiResult<ApiResponse<Any>?>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The stored token is substituted into the format placeholder of the
            // authenticate_bearer string resource to form the authorization header value.
            val authToken = String.format(
                context.getString(R.string.authenticate_bearer),
                loginPreferences.authToken
            )
            RetrofitClient.api.addMultipleOrderStatusAttachment(
                addOrderStatusAttachmentMultiple,
                authToken
            ).enqueue(object : Callback<ApiResponse<Any>> {

                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    // checkErrorCode gets the HTTP code and reports whether the session is still
                    // authenticated; when it reports false, no parsing or analytics happen and the
                    // caller gets a KO with the network error message.
                    loginPreferences.checkErrorCode(response.code(), context) { isAuthenticate ->
                        if (isAuthenticate) {
                            var baseResponse: ApiResponse<Any>? = null

                            // A successful response uses the body Retrofit already converted; for
                            // an error code, Retrofit leaves the body unconverted, so it is read
                            // as raw text and parsed with Gson.
                            if (response.isSuccessful) {
                                baseResponse = response.body()
                            } else if (response.errorBody() != null) {
                                try {
                                    // string() consumes the error body stream, so the body can
                                    // only be read once here.
                                    val responseBody = response.errorBody()!!.string()
                                    val gson = Gson()
                                    baseResponse =
                                        gson.fromJson(responseBody, ApiResponse::class.java) as ApiResponse<Any>?
                                } catch (e: JsonSyntaxException) {
                                    // Malformed JSON leaves baseResponse null, which the mapping
                                    // below turns into a generic error.
                                    e.printStackTrace()
                                }
                            }

                            val statusCode = response.code()

                            // Report the response code (and the error message for 500) to analytics
                            val eventName = "api_response_$statusCode"
                            // Only a 500 adds a message entry; for a 404, for example, the bundle
                            // holds just "404" and the request url.
                            val bundle: Bundle = if (statusCode != 500) {
                                bundleOf(
                                    "code" to statusCode.toString(),
                                    "url" to response.raw().request().url().toString()
                                )
                            } else {
                                bundleOf(
                                    "code" to statusCode.toString(),
                                    "url" to response.raw().request().url().toString(),
                                    "message" to if (baseResponse is ApiResponse<*>) {
                                        baseResponse.error?.errorMessage()
                                            ?: "error message not found"
                                    } else "un parsable body"
                                )
                            }
                            Logger.getInstance(context).invoke(
                                "BaseResponse",
                                "$eventName, " + bundle.get("url").toString().split("/api").last()
                            )
                            FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)

                            // success true gives OK with an empty message, success false with an
                            // error gives KO with that error's message, and success false without
                            // an error or a null body gives createGenericError.
                            val result = if (baseResponse != null) {
                                if (baseResponse is ApiResponse<*>) {
                                    baseResponse.let { responseBody ->
                                        if (responseBody.success) {
                                            ApiResult(ApiResultType.OK, "", responseBody)
                                        } else responseBody.error?.let { error ->
                                            ApiResult(ApiResultType.KO, error.errorMessage(), responseBody)
                                        } ?: createGenericError(context)
                                    }
                                } else createGenericError(context)
                            } else createGenericError(context)

                            callback(result)
                        } else callback(
                            ApiResult(
                                ApiResultType.KO,
                                context.getString(R.string.network_error),
                                null
                            )
                        )
                    }
                }

                // Called when no HTTP response was received, such as on a timeout or lost
                // connection; checkErrorCode is not consulted and the caller gets the same KO as
                // for a failed authentication check.
                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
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

        /**
         * Builds one request per selection from send with the given order ids; selections that
         * return null are dropped, so the list can be shorter than the input, and empty input
         * yields an empty list.
         */
        fun local(
            context: Context,
            attachment: ArrayList<GallerySelector>,
            orderIds: List<Int>,
            callback: (List<AddOrderStatusAttachmentMultipleReq>) -> Unit
        ) {
            val executor = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            executor.execute {

                val attachmentList: MutableList<AddOrderStatusAttachmentMultipleReq> =
                    mutableListOf()
                attachment.forEach { item ->
                    val value = item.send(context, orderIds)
                    if (value != null) attachmentList.add(value)
                }

                // Posting to the main looper makes the callback run on the UI thread even though
                // the list was built on the executor thread.
                handler.post {
                    callback(attachmentList)
                }
            }
        }

        /**
         * Works like the overload above but calls send without order ids, producing
         * OrderAttachment items instead of full requests.
         */
        fun local(
            context: Context,
            attachment: ArrayList<GallerySelector>,
            callback: (List<OrderAttachment>) -> Unit
        ) {
            val executor = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            executor.execute {

                val attachmentList: MutableList<OrderAttachment> = mutableListOf()
                attachment.forEach { item ->
                    val value = item.send(context)
                    if (value != null) attachmentList.add(value)
                }

                // The callback receives the finished list on the main thread, after every
                // selection has been processed.
                handler.post {
                    callback(attachmentList)
                }
            }
        }

    }

}
