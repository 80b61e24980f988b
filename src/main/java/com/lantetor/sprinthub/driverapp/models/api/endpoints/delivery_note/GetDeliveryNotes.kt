/*
 * Fetches the driver's delivery notes from the remote API and stores or reads them in the local
 * database. execute builds a bearer header from the saved auth token and enqueues the Retrofit
 * call. It lets LoginPreferences.checkErrorCode decide from the status code whether to go on, then
 * parses the body, or the error body on non-2xx codes, logs an analytics event and hands one
 * ApiResult to the callback. execute does not store what it fetches: setLocal writes an
 * ItemsTotalCount through the DAO and local reads the notes back as a list, each in a coroutine on
 * Main.immediate.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.delivery_note

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.local.DeliveryNotesEnt
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetDeliveryNotes {

    companion object {
        const val TAG = "GetDeliveryNotes"

        /**
         * The lock is held only while the request is built and enqueued; the response arrives
         * later through the Retrofit callback, so two execute calls can still have their responses
         * overlap.
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (ApiResult<ApiResponse<ItemsTotalCount<DeliveryNotesEnt>>?>) -> Unit,
        ) {
            LoginPreferences.getInstance(context).let { lp ->
                val authenticationToken = String.format(
                    context.getString(R.string.authenticate_bearer),
                    lp.authToken,
                )
                RetrofitClient.api.getDeliveryNotes(authenticationToken)
                    .enqueue(object :
                        Callback<ApiResponse<ItemsTotalCount<DeliveryNotesEnt>>> {
                        override fun onResponse(
                            p0: Call<ApiResponse<ItemsTotalCount<DeliveryNotesEnt>>>,
                            res: Response<ApiResponse<ItemsTotalCount<DeliveryNotesEnt>>>,
                        ) {

                            // The boolean passed to this lambda decides the outcome: false skips
                            // parsing and analytics entirely and reports a KO with the
                            // network_error text, the same result a transport failure gives.
                            lp.checkErrorCode(res.code(), context) { value ->
                                if (value) {

                                    // On non-2xx codes Retrofit leaves body() null and puts the
                                    // payload in errorBody, so it is parsed with Gson into the
                                    // same ApiResponse shape. ApiResponse::class.java carries no
                                    // type arguments, so the cast is unchecked and the inner data
                                    // is not typed as DeliveryNotesEnt. Malformed JSON yields
                                    // null, which later becomes a generic error.
                                    val body =
                                        if (res.isSuccessful) res.body()
                                        else res.errorBody()?.let {
                                            try {
                                                // string() consumes the error body stream, so it can
                                                // be read only once.
                                                val json = it.string()
                                                val gson = Gson()
                                                gson.fromJson(json, ApiResponse::class.java) as ApiResponse<ItemsTotalCount<DeliveryNotesEnt>>?
                                            } catch (e: JsonSyntaxException) {
                                                e.printStackTrace()
                                                null
                                            }
                                        }

                                    // region firebase analytics event
                                    run {
                                        val code = res.code()
                                        context?.let {
                                            // For example, a 404 gives the event
                                            // "api_response_404" with only code and url params;
                                            // only a 500 adds a message.
                                            val eventName = "api_response_$code"
                                            val params = when (code) {
                                                500 -> {
                                                    bundleOf(
                                                        Pair("code", code.toString()),
                                                        Pair(
                                                            "url",
                                                            res.raw().request().url().toString()
                                                        ),
                                                        Pair(
                                                            "message",
                                                            body?.let {
                                                                // Falls back in two steps: a parsed body without an
                                                                // error object gives "error message not found", and
                                                                // a body that could not be parsed gives "un parsable
                                                                // body".
                                                                it.error?.errorMessage()
                                                                    ?: "error message not found"
                                                            } ?: "un parsable body"
                                                        ),
                                                    )
                                                }
                                                else -> bundleOf(
                                                    Pair("code", code.toString()),
                                                    Pair("url", res.raw().request().url().toString())
                                                )
                                            }
                                            // Logs only the part of the URL after the last "/api",
                                            // e.g. ".../api/v1/notes" becomes "/v1/notes"; a URL
                                            // without "/api" is logged whole.
                                            Logger.getInstance(context)("BaseResponse",
                                                "$eventName, ${
                                                    params["url"].toString().split("/api").last()
                                                }")

                                            FirebaseAnalytics.getInstance(context)
                                                .logEvent(eventName, params)

                                        }
                                    }
                                    // endregion

                                    when (body) {
                                        // Maps the parsed body to a result: null gives the generic
                                        // error, success gives OK with an empty message, and a
                                        // failure gives KO with the server's message, or the
                                        // generic error when no error object came back.
                                        null ->
                                            createGenericError(context)
                                        else -> {
                                            if (body.success)
                                                ApiResult(ApiResultType.OK, "", body)
                                            else {
                                                body.error?.let {
                                                    ApiResult(
                                                        ApiResultType.KO,
                                                        it.errorMessage(),
                                                        body
                                                    )
                                                } ?: createGenericError(context)
                                            }
                                        }
                                    }.let {
                                        callback(it)
                                    }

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

                        // Connection errors, timeouts and response conversion exceptions land
                        // here; the Throwable is dropped and the caller sees the same
                        // network_error message as a rejected status code.
                        override fun onFailure(
                            p0: Call<ApiResponse<ItemsTotalCount<DeliveryNotesEnt>>>,
                            p1: Throwable,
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
        }


        /**
         * Main.immediate runs the coroutine at once when already on the main thread. The callback
         * fires only after setNotes returns, and the returned Job lets a caller wait for or cancel
         * the write.
         */
        fun setLocal(context: Context, value: ItemsTotalCount<DeliveryNotesEnt>, callback: (() -> Unit)? = null) =
            CoroutineScope(Dispatchers.Main.immediate).launch {
                DriveDb.getInstance(context).driveDao().setNotes(value)
                callback?.invoke()
            }

        /**
         * The DAO returns a plain list rather than the ItemsTotalCount wrapper that setLocal
         * takes, and the callback runs on the main thread, so it can update UI directly.
         */
        fun local(context: Context, callback: (List<DeliveryNotesEnt>) -> Unit) =
            CoroutineScope(Dispatchers.Main.immediate).launch {
                DriveDb.getInstance(context).driveDao().getNotes().let {
                    callback(it)
                }
            }

    }

}
