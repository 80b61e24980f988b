/*
 * Fetches the pickup item types from the server with a bearer token, turns the HTTP outcome into
 * an ApiResult for the caller, and writes or reads the item list in the local database. execute
 * enqueues an asynchronous Retrofit call. Its response handler first lets the login preferences
 * vet the status code, then parses either the success body or the JSON error body, logs the status
 * to the app logger and Firebase Analytics, and finally maps the parsed body to OK, KO or a
 * generic error. setLocal and local are separate entry points that execute never calls, so a
 * caller that wants a fetched result stored must call setLocal itself.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.route

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.local.GetPickupItemTypeRes
import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt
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

class GetPickupItemType {
    companion object{

        const val TAG = "GetPickupItemType"

        /**
         * The lock covers only building and enqueuing the request; the callbacks run later,
         * outside it, so results from overlapping calls can arrive in any order.
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (ApiResult<ApiResponse<GetPickupItemTypeRes>>) -> Unit
        ) {
            val loginPrefs = LoginPreferences.getInstance(context)

            val authorizationHeader = String.format(
                context.getString(
                    R.string.authenticate_bearer
                ), loginPrefs.authToken
            )
            RetrofitClient.api
                .getPickupItemType(authorizationHeader)

                .enqueue(object : Callback<ApiResponse<GetPickupItemTypeRes>> {
                    override fun onResponse(
                        call: Call<ApiResponse<GetPickupItemTypeRes>>,
                        resp: Response<ApiResponse<GetPickupItemTypeRes>>
                    ) {
                        // checkErrorCode reports through its callback whether this status is one
                        // the handler should process; when it reports false, the caller gets the
                        // same network-error KO as a transport failure.
                        loginPrefs.checkErrorCode(resp.code(), context) { isCodeManaged ->
                            if (isCodeManaged) {
                                var myResp: ApiResponse<GetPickupItemTypeRes>? = null

                                if (resp.isSuccessful) {
                                    myResp = resp.body()
                                } else {
                                    // The error body is parsed as an untyped ApiResponse and then
                                    // cast. Malformed JSON is caught and leaves myResp null, which
                                    // later yields the generic error. The body stream is consumed
                                    // by string(), so it can be read only once.
                                    resp.errorBody()?.let { errorBody ->
                                        try {
                                            myResp = Gson().fromJson(
                                                errorBody.string(),
                                                ApiResponse::class.java
                                            ) as ApiResponse<GetPickupItemTypeRes>?
                                        } catch (e: JsonSyntaxException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }

                                resp.code().let { code ->
                                    context?.let { context ->
                                        val eventName = "api_response_$code"

                                        // Only status 500 adds a message field: the server's error
                                        // message if the body parsed and carries an error, "error
                                        // message not found" if it parsed without one, or "un
                                        // parsable body" if nothing parsed. For example, a 500
                                        // with an HTML body is logged as api_response_500 with the
                                        // message "un parsable body".
                                        val eventBundle = if (code == 500) {
                                            val msg = myResp?.let {
                                                it.error?.errorMessage() ?: "error message not found"
                                            } ?: "un parsable body"
                                            bundleOf(
                                                "code" to "$code",
                                                "url" to resp.raw().request().url().toString(),
                                                "message" to msg
                                            )
                                        } else {
                                            bundleOf(
                                                "code" to "$code",
                                                "url" to resp.raw().request().url().toString()
                                            )
                                        }

                                        // Only the part of the URL after its last "/api" is
                                        // logged, so a request path ending in /api/pickup/items
                                        // gives "api_response_200, /pickup/items".
                                        Logger.getInstance(context).invoke(
                                            "BaseResponse",
                                            eventName + ", " + eventBundle["url"]
                                                .toString().split("/api").last()
                                        )
                                        val mFirebaseAnalytics =
                                            FirebaseAnalytics.getInstance(context)
                                        mFirebaseAnalytics.logEvent(eventName, eventBundle)
                                    }
                                }

                                // Map the parsed body to an ApiResult
                                callback(
                                    myResp
                                        ?.let { response ->
                                            if (response.success) {
                                                // A body with success set counts as OK with an empty
                                                // message, whether or not it carries any item data.
                                                ApiResult(ApiResultType.OK, "", response)
                                            } else {
                                                // When success is false, the server's error message
                                                // is passed on with the response. A body with no
                                                // error object, and a null myResp (an empty 2xx body
                                                // or an unparsed error body), both fall back to
                                                // createGenericError.
                                                response.error?.let { error ->
                                                    ApiResult(
                                                        ApiResultType.KO,
                                                        error.errorMessage(),
                                                        response
                                                    )
                                                } ?:  createGenericError(context)
                                            }
                                        } ?:  createGenericError(context)
                                )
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

                    // Transport-level failures, such as no connection or a response that could not
                    // be converted, end here and report the same KO network error with no response
                    // attached.
                    override fun onFailure(
                        call: Call<ApiResponse<GetPickupItemTypeRes>>,
                        t: Throwable
                    ) {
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
         * Runs in a new scope on Main.immediate that is not tied to any lifecycle, and returns the
         * Job so the caller can join or cancel it. The optional callback fires only after
         * updateItemsDetailsEnt returns, so a read that must see the new items can be started from
         * it.
         */
        fun setLocal(
            context: Context,
            value: GetPickupItemTypeRes,
            callback: (() -> Unit)? = null
        ) =
            CoroutineScope(Dispatchers.Main.immediate).launch {
                DriveDb.getInstance(context).driveDao().updateItemsDetailsEnt(value.items)
                callback?.invoke()
            }

        /**
         * Reads the stored items and passes them to the callback inside the coroutine, which runs
         * on the main dispatcher. Like setLocal, it returns the launched Job.
         */
        fun local(context: Context, callback: ((List<ItemsDetailsEnt>) -> Unit)) =
            CoroutineScope(Dispatchers.Main.immediate).launch {
                DriveDb.getInstance(context).driveDao().apply {
                    callback.invoke(this.selectItemsDetailsEnt())
                }
            }

    }
}
