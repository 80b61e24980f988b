/*
 * Sends order status changes to the server and records pending status requests and local delivery
 * state in the app database. execute reads the stored auth token, posts the request through
 * Retrofit, reads a body from either a success or an error response, reports the status code and
 * endpoint to the logger and Firebase Analytics, then turns the body into an ApiResult for the
 * callback. The other functions each launch a coroutine on the main immediate dispatcher, make one
 * or two driveDao calls, and run their callback only after those calls return. Requests prepared
 * by saveRequest are written as CachingRequestEnt rows through setCacheListWithUserId rather than
 * sent here.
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
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.request.AddOrderStatusAttachmentMultipleReq
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersReq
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

class SetStatusForOrders {
    companion object {

        const val TAG = "SetStatusForOrders"

        /**
         * The lock on the companion is held only while the call is built and enqueued; Retrofit's
         * enqueue returns at once, so responses for overlapping calls are not serialized by it.
         */
        @Synchronized
        fun execute(
            context: Context,
            setStatusForOrders: SetStatusForOrdersReq,
            callback: (response: ApiResult<Any>) -> Unit?
        ) {
            val authToken = LoginPreferences.getInstance(context).authToken
            val token = String.format(context.getString(R.string.authenticate_bearer), authToken)

            // A request with no items returns before any network call, and the callback is never
            // invoked in that case.
            if (setStatusForOrders.items.isEmpty()) return

            val call = RetrofitClient.api.setStatusForOrders(setStatusForOrders, token)

            call.enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {

                    // Typed Any? so it can hold either the typed success body or the Gson-parsed
                    // error body; it stays null when there is no error body or its JSON does not
                    // parse.
                    var baseResponse: Any? = null

                    if (response.isSuccessful) {
                        baseResponse = response.body()
                    } else {
                        if (response.errorBody() != null) {
                            try {
                                // The error body can be read only once, so it is read here into a
                                // string before parsing.
                                val errorBody = response.errorBody()!!.string()
                                baseResponse =
                                    Gson().fromJson(errorBody, ApiResponse::class.java)
                            } catch (exception: JsonSyntaxException) {
                                exception.printStackTrace()
                            }

                        }
                    }

                    val code = response.code()

                    // Reports the response code and endpoint to the log and analytics
                    if (context != null) {
                        val firebaseEventName = "api_response_$code"

                        // Only a 500 response adds a message. If the body parsed as ApiResponse,
                        // the message is its error's text or "error message not found" when error
                        // is null. Any other body gives "un parsable body".
                        val bundle =
                            if (code != 500)
                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString(),
                                )
                            else
                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString(),
                                    "message" to if (baseResponse is ApiResponse<*>) baseResponse.error?.errorMessage(
                                        
                                    ) ?: "error message not found" else "un parsable body"
                                )

                        // The logged path is whatever follows the last "/api" in the URL. For
                        // example, a URL ending in /api/orders/status is logged as
                        // "api_response_200, /orders/status".
                        Logger.getInstance(context)(
                            "BaseResponse",
                            "$firebaseEventName, ${bundle["url"].toString().split("/api").last()}"
                        )

                        FirebaseAnalytics.getInstance(context).logEvent(firebaseEventName, bundle)
                    }

                    val apiResult: ApiResult<Any>
                    // A body with success true gives OK. A body with success false gives KO with
                    // the error's message when one is present. A missing, unparsed or errorless
                    // body gives the generic error from createGenericError.
                    if (baseResponse != null && baseResponse is ApiResponse<*>) {

                        if (baseResponse.success) {
                            apiResult = ApiResult(ApiResultType.OK, "", baseResponse)
                        } else {
                            val error = baseResponse.error
                            if (error != null) {
                                apiResult = ApiResult(
                                    ApiResultType.KO,
                                    error.errorMessage(),
                                    baseResponse
                                )
                            } else {
                                apiResult = createGenericError(context)
                            }
                        }
                    } else {
                        apiResult = createGenericError(context)
                    }

                    callback(apiResult)

                }

                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    // Transport failures skip the analytics report and always produce KO with the
                    // network error string and no body.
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
         * Requests with no items are dropped, and any request whose saveRequest returns null is
         * skipped. The remaining entries are stored in one setCacheListWithUserId call.
         */
        fun enqueue(
            context: Context,
            values: List<SetStatusForOrdersReq>,
            callback: (() -> Unit?)? = null
        ) = CoroutineScope(Dispatchers.Main.immediate).launch {
            DriveDb.getInstance(context).driveDao().setCacheListWithUserId(
                data = values.filter { it.items.isNotEmpty() }
                    .mapNotNull { it.saveRequest(context) },
                context = context
            )
            callback?.invoke()
        }

        fun setLaboratoryArrived(
            context: Context,
            callback: (() -> Unit?)? = null
        ) = CoroutineScope(Dispatchers.Main.immediate).launch {
            DriveDb.getInstance(context)
                .driveDao()
                .setArrivedDeliveryLab()

            callback?.invoke()
        }

        fun enqueueStandardDelivery(
            context: Context,
            value: SetStatusForOrdersReq,
            attachments: List<AddOrderStatusAttachmentMultipleReq>,
            callback: () -> Unit?
        ) =
            CoroutineScope(Dispatchers.Main.immediate).launch {
                val requests = ArrayList<CachingRequestEnt>()
                // If the status request cannot be saved, the coroutine returns here. In that case
                // no attachments are stored, createStandardDelivery is not called and the callback
                // does not run.
                value.saveRequest(context, true)
                    ?.let { requests.add(it) } ?: run { return@launch }
                // Attachments are appended after the status request, so the status entry is always
                // first in the stored list. Attachments whose saveRequest returns null are left
                // out.
                requests.addAll(attachments.mapNotNull { it.saveRequest(context) })


                val dao = DriveDb.getInstance(context).driveDao()
                // The cached requests are written before createStandardDelivery(value) runs. Both
                // calls happen inside the same coroutine, so the callback follows both.
                dao.run {
                    setCacheListWithUserId(
                        data = requests,
                        context = context
                    )
                    createStandardDelivery(value)
                }
                callback()
            }

        fun tagCleared(
            context: Context,
            tagIds: Array<Int>,
            callback: () -> Unit?
        ) =
            CoroutineScope(Dispatchers.Main.immediate).launch {
                // Marks the given tag ids as cleared in the database. An empty array still reaches
                // the DAO and the callback still runs.
                DriveDb.getInstance(context).driveDao().setTagsCleared(
                    tagIds
                )
                callback()
            }

        fun acceptDecline(
            context: Context,
            values: ArrayList<DestinationEnt>,
            callback: () -> Unit?
        ) =
            CoroutineScope(Dispatchers.Main.immediate).launch {
                // Hands the whole destination list to the DAO, which applies the accept or decline
                // state for each entry.
                DriveDb.getInstance(context)
                    .driveDao()
                    .acceptDeclineWillCalls(values)
                callback()
            }

        fun hasRead(
            context: Context,
            values: ArrayList<DestinationEnt>,
            callback: (() -> Unit?)? = null
        ) =
            CoroutineScope(Dispatchers.Main.immediate).launch {
                // Sets the seen flag to true for every destination in the list. The flag is
                // matched by the destination's id only, so the other fields in the passed entities
                // are not used.
                DriveDb.getInstance(context)
                    .driveDao()
                    .updateDestinationEntSeen(
                        true,
                        values.map { it.id }.toTypedArray()
                    )
                callback?.invoke()
            }
    }
}
