/*
 * Sends a user event to the server with the stored login token, or keeps it in the local cache for
 * later. execute enqueues a Retrofit call, and each reply first goes through the preferences'
 * checkErrorCode, whose Boolean decides whether the reply is processed or reported as a network
 * error. A processed reply has its body read or parsed, its status logged and sent to Firebase
 * Analytics, and is then mapped to OK, KO or a generic error. enqueue instead saves the request
 * with a priority and writes it to the database.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.user_event

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.request.CreateUserEventReq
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

class CreateUserEvent {

    companion object {
        const val TAG = "CreateUserEvent"

        /**
         * Synchronization covers only creating and enqueuing the call; replies are handled later
         * in the Callback.
         */
        @Synchronized
        fun execute(
            context: Context,
            createUserEventRequest: CreateUserEventReq,
            callback: (resultType: ApiResult<Any>) -> Unit,
        ) {
            // Add the bearer token
            val instance = LoginPreferences.getInstance(context)
            val authToken = String.format(context.getString(R.string.authenticate_bearer), instance.authToken)

            // Go
            val call = RetrofitClient.api.createUserEvent(createUserEventRequest, authToken)
            call.enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    // checkErrorCode receives the status and a block, and the block is given a
                    // Boolean; only true lets the reply be read.
                    instance.checkErrorCode(response.code(), context) executeRetry@{
                        // On false the callback gets KO with the network_error text and a null
                        // payload, and the labeled return skips the rest of the block.
                        if (!it) {
                            val wrongBody = null
                            callback(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), wrongBody))
                            return@executeRetry
                        }

                        // Left null when a success reply has no body, or the error body is absent
                        // or not valid JSON; a null body ends in the generic error.
                        var body: ApiResponse<Any>? = null
                        if (response.isSuccessful) {
                            body = response.body()
                        } else {
                            try {
                                response.errorBody()?.let {
                                    body = Gson().fromJson(it.string(), ApiResponse::class.java) as ApiResponse<Any>?
                                }
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }
                        }

                        // Firebase analytics
                        val status: Int = response.code()
                        // Only status 500 adds a message field, taken from the error object or set
                        // to "error message not found". Other statuses send code and url only,
                        // e.g. 404 logs api_response_404.
                        context?.let { mainContext ->
                            val msg = if (status == 500) bundleOf(
                                "code" to "$status",
                                "url" to response.raw().request().url().toString(),
                                "message" to
                                    (if (body is ApiResponse<*>) body?.error?.errorMessage() ?: "error message not found" else "un parsable body")
                            ) else bundleOf(
                                "code" to "$status",
                                "url" to response.raw().request().url().toString()
                            )
                            val event = "api_response_$status"
                            // Logs the part of the URL after its last "/api", or the full URL when
                            // it has no "/api".
                            Logger.getInstance(mainContext)("BaseResponse", "$event, ${msg["url"].toString().split("/api").last()}")
                            FirebaseAnalytics.getInstance(mainContext).logEvent(event, msg)
                        }

                        // Callback
                        callback(
                            if (body != null) {
                                if (body is ApiResponse<*>) {
                                    val result = body as ApiResponse<Any>
                                    // The whole response object is passed on as the payload, both
                                    // on success and on a failure that carries an error object.
                                    if (result.success) ApiResult(ApiResultType.OK, "", body)
                                    else if (result.error != null) ApiResult(ApiResultType.KO, result.error?.errorMessage(), body)
                                    else createGenericError(context)
                                } else {
                                    createGenericError(context)
                                }
                            } else {
                                createGenericError(context)
                            }
                        )
                    }
                }

                // Transport failures never reach checkErrorCode; they report KO with network_error
                // and no payload.
                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    val wrongBody = null
                    callback(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), wrongBody))
                }
            })
        }

        /**
         * Stores the request in the local cache with the given priority
         */
        fun enqueue(
            context: Context,
            createUserEventRequest: CreateUserEventReq,
            priorityType: CachedPriorityType,
            callback: (() -> Unit)? = null,
        ): Job = CoroutineScope(Dispatchers.Main.immediate).launch {
            // Main.immediate runs this at once when already on the main thread. listOfNotNull
            // drops a null result from saveRequest, so setCacheListWithUserId then gets an empty
            // list.
            listOfNotNull(createUserEventRequest.saveRequest(context, priorityType)).run {
                DriveDb.getInstance(context).driveDao().setCacheListWithUserId(this, context)
            }
            // Runs after the database call returns, still on the main dispatcher; the returned Job
            // lets the caller wait for or cancel this work.
            callback?.invoke()
        }
    }
}
