/*
 * Sends a clock-in request to the server and reports the outcome through a callback, or records a
 * clock-in in the local database. execute builds a bearer header from the stored auth token and
 * enqueues the Retrofit call. LoginPreferences.checkErrorCode then vets the HTTP status, the body
 * or error body is parsed into an ApiResponse, the status is logged to Logger and Firebase
 * Analytics, and the response is mapped to an OK or KO ApiResult. enqueue and setLocal launch on
 * the main dispatcher and write through the DAO; only enqueue also adds to the cache list.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.BaseErrorData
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

class ClockIn {
    companion object {
        const val TAG = "ClockIn"

        /**
         * The lock covers only building and enqueueing the call; the Retrofit callbacks run later,
         * outside it.
         */
        @Synchronized
        fun execute(context: Context, value: ClockReq, callback: (ApiResult<Any>) -> Unit) {
            val loginPreferences = LoginPreferences.getInstance(context)
            val api = RetrofitClient.api
            val resp = context.getString(R.string.authenticate_bearer).format(loginPreferences.authToken)
            val call = api.clockIn(value, resp)
            call.enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                    // If checkErrorCode reports failure, the caller gets a KO result with the
                    // network_error message and null data.
                    loginPreferences.checkErrorCode(response.code(), context) { success ->
                        if (success) {
                            var data: ApiResponse<Any>? = null
                            if (response.isSuccessful) {
                                data = response.body()
                            } else {
                                // Reading errorBody consumes it, so it is read once here; a parse
                                // failure leaves data null, which later yields createGenericError.
                                val err = response.errorBody()?.string()
                                if (err != null) {
                                    try {
                                        // Gson parses into the raw ApiResponse class, so this cast
                                        // is unchecked.
                                        data = Gson().fromJson(err, ApiResponse::class.java) as ApiResponse<Any>?
                                    } catch (e: JsonSyntaxException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            val code = response.code()
                            context?.let {
                                val postfix = "api_response_$code"
                                val bundle = when {
                                    // For every status except 500 the bundle holds only code and
                                    // url; for 500 it also holds a message, taken from the parsed
                                    // error or a placeholder text.
                                    code != 500 -> bundleOf(Pair("code", code.toString()), Pair("url", response.raw().request().url().toString()))
                                    else -> {
                                        val message = when {
                                            data is ApiResponse<*> -> data.error?.errorMessage() ?: "error message not found"
                                            else -> "un parsable body"
                                        }
                                        bundleOf(Pair("code", code.toString()), Pair("url", response.raw().request().url().toString()), Pair("message", message))
                                    }
                                }

                                Logger.getInstance(context).invoke(
                                    "BaseResponse",
                                    "$postfix, ${bundle["url"].toString().split("/api").last()}"
                                )

                                FirebaseAnalytics.getInstance(it)
                                    .logEvent(postfix, bundle)
                            }
                            // Only success == true gives OK with an empty message; false or null
                            // gives KO with the error's message when error is BaseErrorData,
                            // otherwise createGenericError, as does a null body.
                            val apiResult: ApiResult<Any> = when {
                                data != null -> when (data) {
                                    is ApiResponse<*> -> {
                                        val isSucceed = data!!.success
                                        if (isSucceed == true) {
                                            ApiResult(ApiResultType.OK, "", data)
                                        } else {
                                            when (val error = data!!.error) {
                                                is BaseErrorData -> {
                                                    ApiResult(ApiResultType.KO, error.errorMessage(), data)
                                                }
                                                else -> createGenericError(context)
                                            }
                                        }
                                    }
                                    else -> createGenericError(context)
                                }
                                else -> createGenericError(context)
                            }
                            callback.invoke(apiResult)
                        } else {
                            callback.invoke(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null))
                        }
                    }
                }

                // A transport failure with no HTTP response reports the same KO network_error
                // result as a rejected status code.
                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    callback.invoke(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null))
                }
            })
        }

        fun enqueue(context: Context, value: ClockReq, callback: (() -> Unit)? = null): Job {
            // Main.immediate starts the work at once when already on the main thread; the scope is
            // created per call and tied to no lifecycle, so the returned Job is the caller's only
            // handle to cancel or join it.
            return CoroutineScope(Dispatchers.Main.immediate).launch {
                with(DriveDb.getInstance(context).driveDao()) {
                    // listOfNotNull drops a null result from saveRequestClockIn, so the cache list
                    // may be written with an empty list.
                    setCacheListWithUserId(listOfNotNull(value.saveRequestClockIn(context)), context)
                    setTimeSheet(true, value)
                }
                // The optional callback runs only after both DAO calls have returned.
                callback?.invoke()
            }
        }

        /**
         * Same as enqueue but without the cache-list write, so only the timesheet state changes.
         */
        fun setLocal(context: Context, value: ClockReq, callback: (() -> Unit)? = null): Job {
            return CoroutineScope(Dispatchers.Main.immediate).launch {
                with(DriveDb.getInstance(context).driveDao()) {
                    setTimeSheet(true, value)
                }
                callback?.invoke()
            }
        }
    }
}
