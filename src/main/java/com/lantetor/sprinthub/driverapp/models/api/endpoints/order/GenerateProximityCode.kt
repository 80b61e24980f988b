/*
 * Sends a proximity-code request to the backend through the shared Retrofit API, using a bearer
 * header built from the stored auth token, and reports the outcome to a caller-supplied callback
 * as an ApiResult. Each HTTP response is first checked by LoginPreferences.checkErrorCode. Only
 * when that check passes is the body parsed (or, for non-2xx, the error body parsed with Gson),
 * logged to the app Logger and Firebase Analytics, and then mapped to OK, KO with the server
 * message, or a generic error. The separate enqueue path never touches the network: it stores the
 * request in the local cache table through the drive DAO.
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
import com.lantetor.sprinthub.driverapp.models.request.GenerateProximityCodeReq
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

class GenerateProximityCode {
    companion object {
        const val TAG = "GenerateProximityCode"

        @Synchronized
        fun execute(
            context: Context, generateProximityCode: GenerateProximityCodeReq,
            callback: (ApiResult<ApiResponse<String>>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The resource string is used as a format pattern, with the auth token as its single
            // argument, to produce the Authorization header value.
            val call = RetrofitClient.api.generateProximityCode(generateProximityCode,
                String.format(
                    context.getString(R.string.authenticate_bearer),
                    loginPreferences.authToken
                ))
            call.enqueue(object : Callback<ApiResponse<String>?> {
                    override fun onResponse(
                        call: Call<ApiResponse<String>?>,
                        response: Response<ApiResponse<String>?>
                    ) {
                        // Every HTTP response, successful or not, passes through checkErrorCode
                        // first; when it answers false the caller gets a network-error KO and
                        // nothing is parsed or logged.
                        loginPreferences.checkErrorCode(response.code(), context) { isOk ->
                            if (isOk) {
                                val resp = if (response.isSuccessful) {
                                    response.body()
                                } else {
                                    // Non-2xx bodies are expected in the same ApiResponse shape.
                                    // Malformed JSON or a missing error body yields null, which
                                    // falls through to the generic error below. The cast is
                                    // unchecked, so the data field is never verified to be a
                                    // String.
                                    try {
                                        response.errorBody()?.string()?.let {
                                            Gson().fromJson(it, ApiResponse::class.java) as ApiResponse<String>?
                                        }
                                    } catch (e: JsonSyntaxException) {
                                        e.printStackTrace()
                                        null
                                    }
                                }
                                val code = response.code()
                                context?.let {
                                    val eventName = "api_response_${code}"
                                    // Only status 500 adds a message field, holding the server's
                                    // error text or one of two placeholders that tell a missing
                                    // message apart from an unparsable body; a 404, for example,
                                    // sends only code and url.
                                    val params = if (code != 500) bundleOf(
                                        "code" to code.toString(),
                                        "url" to response.raw().request().url().toString(),
                                    ) else bundleOf(
                                        "code" to code.toString(),
                                        "url" to response.raw().request().url().toString(),
                                        "message" to (resp?.let { r ->
                                            r.error?.errorMessage() ?: "error message not found"
                                        } ?: "un parsable body")
                                    )
                                    // The log keeps only the text after the last "/api" in the
                                    // url, so ".../api/order/x" is logged as "/order/x"; a url
                                    // without "/api" is logged whole.
                                    Logger.getInstance(context = it)(
                                        "BaseResponse",
                                        "$eventName, ${"${params.get("url")}".split("/api").last()}"
                                    )
                                    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(it)
                                    mFirebaseAnalytics.logEvent(eventName, params)
                                }
                                // success=true gives OK with an empty message; success=false with
                                // an error object gives KO carrying its message; a null body, or
                                // success=false without an error, gives createGenericError.
                                callback(resp?.let {
                                    if (it.success) ApiResult(ApiResultType.OK, errorMessage = "", resp)
                                    else resp.error?.let { error ->
                                        ApiResult(
                                            ApiResultType.KO,
                                            errorMessage = error.errorMessage(),
                                            resp
                                        )
                                    } ?: createGenericError(context = context)
                                } ?: createGenericError(context = context))
                            } else
                                callback(
                                    ApiResult(
                                        ApiResultType.KO,
                                        context.getString(R.string.network_error),
                                        null
                                    )
                                )
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<String>?>, t: Throwable) {
                        callback(
                            ApiResult(
                                ApiResultType.KO,
                                context.getString(R.string.network_error),
                                null
                            ))
                    }
                })
        }

        /**
         * Stores the request for later instead of sending it, and returns the launched Job. The
         * DAO write runs in a coroutine on the main dispatcher, and the callback fires only after
         * that write returns; a null from saveRequest writes an empty list.
         */
        fun enqueue(context: Context, value: GenerateProximityCodeReq, callback: (() -> Unit)? = null) =
            CoroutineScope(Dispatchers.Main.immediate).launch {
                val toCache = value.saveRequest(context)
                val requests = listOfNotNull(toCache)
                val db = DriveDb.getInstance(context).driveDao()
                db.setCacheListWithUserId(requests, context)
                callback?.invoke()
            }
    }
}
