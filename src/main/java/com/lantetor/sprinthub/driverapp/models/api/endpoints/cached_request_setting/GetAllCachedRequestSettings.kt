/*
 * Fetches the cached-request settings from the API using the stored bearer token, turns the HTTP
 * outcome into an ApiResult for the caller, and can write a settings list into the local database.
 * execute enqueues the call. Each response first passes the login preferences' error-code check.
 * It is then parsed from the body, or from the error body on a non-2xx status, logged to the app
 * logger and Firebase Analytics as an api_response event, and handed to the callback. setLocal is
 * independent, so the caller decides whether and when to store returned items.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.cached_request_setting

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.local.Items
import com.lantetor.sprinthub.driverapp.models.response.CachedRequestSettingsRes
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
import retrofit2.Response

class GetAllCachedRequestSettings {
    companion object {

        const val TAG = "GetAllCachedRequestSettings"

        /**
         * The lock covers only building and enqueuing the request; the response arrives later on
         * Retrofit's callback, outside the lock.
         */
        @Synchronized
        fun execute(context: Context, callback: (ApiResult<ApiResponse<Items<CachedRequestSettingsRes>>>) -> Unit) {
            val loginPref = LoginPreferences.getInstance(context)
            val header = String.format(context.getString(R.string.authenticate_bearer), loginPref.authToken)
            RetrofitClient.api.getAllCachedRequestSettings(header).enqueue(object : retrofit2.Callback<ApiResponse<Items<CachedRequestSettingsRes>>> {
                override fun onResponse(call: Call<ApiResponse<Items<CachedRequestSettingsRes>>>, response: Response<ApiResponse<Items<CachedRequestSettingsRes>>>) {

                    // The boolean from checkErrorCode gates all handling; on false the caller gets
                    // KO with the network_error string and no data.
                    loginPref.checkErrorCode(response.code(), context) {
                        if (it) {
                            val result = when (response.isSuccessful) {
                                true -> response.body()
                                false -> {
                                    response.errorBody()?.let {
                                        try {
                                            val data = it.string()
                                            // The error body is read once via string() and parsed
                                            // as an ApiResponse; malformed JSON yields null, which
                                            // later becomes the generic error.
                                            Gson().fromJson(data, ApiResponse::class.java) as ApiResponse<Items<CachedRequestSettingsRes>>?
                                        } catch (e: JsonSyntaxException) {
                                            e.printStackTrace()
                                            null
                                        }
                                    }
                                }
                            }

                            val code = response.code()
                            context?.let { c ->
                                val eventName = "api_response_$code"
                                // Every event bundle has the code and URL; only a 500 adds a
                                // message. That message is the parsed error's text, "error message
                                // not found" when a body parsed without an error, or "un parsable
                                // body" when nothing parsed. A 404 logs api_response_404 with just
                                // code and url.
                                val bundle = when (code != 500) {
                                    true -> bundleOf(Pair("code", code.toString()), Pair("url", response.raw().request().url().toString()))
                                    else -> {
                                        // No parsed body means the error message could not be read
                                        val m: String? = if (result != null) result.error?.errorMessage() ?: run { "error message not found" } else null
                                        bundleOf(Pair("code", code.toString()), Pair("url", response.raw().request().url().toString()), Pair("message", m ?: "un parsable body"))
                                    }
                                }
                                // Only the text after the last "/api" is logged, so
                                // ".../api/settings" logs "/settings"; a URL without "/api" is
                                // logged whole.
                                Logger.getInstance(c)("BaseResponse", "$eventName, ${bundle["url"].toString().split("/api").last()}")
                                FirebaseAnalytics.getInstance(c).logEvent(eventName, bundle)
                            }

                            // A body with success true gives OK with an empty message. With
                            // success false it gives KO with the error's message, falling back to
                            // createGenericError when error is null. No body at all also gives
                            // createGenericError.
                            callback.invoke(when (result != null) {
                                true -> if (result.success) ApiResult(ApiResultType.OK, "", result) else
                                    result.error?.let { ApiResult(ApiResultType.KO, it.errorMessage(), result) } ?: run { createGenericError(context) }
                                false -> createGenericError(context)
                            })

                        } else {
                            callback.invoke(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null))
                        }
                    }
                }

                override fun onFailure(call: Call<ApiResponse<Items<CachedRequestSettingsRes>>>, t: Throwable) {
                    // A transport failure with no HTTP response yields the same KO network_error
                    // result as a failed code check.
                    callback.invoke(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null))
                }
            })
        }

        /**
         * Main.immediate starts the DAO call without a dispatch hop when already on the main
         * thread. The callback runs only after setCachedSettings returns, and the returned Job
         * lets the caller join or cancel.
         */
        fun setLocal(context: Context, values: Items<CachedRequestSettingsRes>, callback: (() -> Unit)? = null): Job = CoroutineScope(Dispatchers.Main.immediate).launch {
            val db = DriveDb.getInstance(context)
            db.driveDao().setCachedSettings(values)

            callback?.invoke()
        }

    }
}
