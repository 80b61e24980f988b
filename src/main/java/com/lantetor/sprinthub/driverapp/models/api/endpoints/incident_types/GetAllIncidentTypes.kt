/*
 * Fetches the incident types list from the remote API and turns the HTTP outcome into an
 * ApiResult, with a fallback to a locally stored copy. execute enqueues the Retrofit call with a
 * bearer token and parses either the success body or the error body. It logs an analytics event
 * named after the status code, then hands the result to the callback. executeFallbackLocal builds
 * on execute. On an OK result it maps the items to IncidentTypeEnt and stores them through
 * setLocal before calling back; on any other result it reads the stored list through local. All
 * results arrive asynchronously through callbacks, never as return values.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.incident_types

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.local.IncidentTypeEnt
import com.lantetor.sprinthub.driverapp.models.response.IncidentTypeRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetAllIncidentTypes {
    companion object {
        const val TAG = "GetMobileTenantsThemes"

        /**
         * The lock covers only building and enqueueing the request; responses arrive later on
         * Retrofit's callback, so responses from overlapping calls are not serialized by it.
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (ApiResult<ApiResponse<ItemsTotalCount<IncidentTypeRes>>>) -> Unit
        ) {
            val pref = LoginPreferences.getInstance(context)
            // The stored auth token fills the placeholder in the authenticate_bearer string
            // resource.
            val authorizationHeader = String.format(context.getString(R.string.authenticate_bearer), pref.authToken)
            // The query map asks the server for at most 100 items in a single request.
            RetrofitClient.api.getAllIncidentTypes(mapOf("MaxResultCount" to "100"), authorizationHeader).enqueue(object :
                Callback<ApiResponse<ItemsTotalCount<IncidentTypeRes>>> {
                override fun onResponse(call: Call<ApiResponse<ItemsTotalCount<IncidentTypeRes>>>, response: Response<ApiResponse<ItemsTotalCount<IncidentTypeRes>>>) {
                    // Everything below runs only when checkErrorCode passes true for this status
                    // code; a false flag yields the network_error KO result at the else branch.
                    pref.checkErrorCode(response.code(), context) {
                        if (it) {
                            var body: ApiResponse<ItemsTotalCount<IncidentTypeRes>>? = null
                            if (response.isSuccessful) {
                                body = response.body()
                            } else {
                                response.errorBody()?.let {
                                    try {
                                        val bodyStr = it.string()
                                        val gson = Gson()
                                        // The cast is unchecked because Gson is given the raw
                                        // ApiResponse class, so the nested result type is not
                                        // verified; the code below relies on its success and error
                                        // fields.
                                        body = gson.fromJson(bodyStr, ApiResponse::class.java) as ApiResponse<ItemsTotalCount<IncidentTypeRes>>?
                                    } catch (e: JsonSyntaxException) {
                                        // A malformed error body leaves body null, which later
                                        // produces the generic error result.
                                        e.printStackTrace()
                                    }
                                }
                            }

                            // Report the response code (and the error message on server errors) to analytics
                            val code = response.code()
                            val eventName = "api_response_$code"
                            // Only status 500 adds a message entry to the analytics bundle; every
                            // other code sends just code and url.
                            val bundle = if (code != 500) {
                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString()
                                )
                            } else {
                                // A non-null body always passes this check, so "un parsable body"
                                // means body stayed null. For example, a 500 with broken JSON
                                // sends "un parsable body", while a parsed 500 without an error
                                // object sends "error message not found".
                                val errorMessage = if (body is ApiResponse<*>) {
                                    body?.error?.errorMessage() ?: "error message not found"
                                } else {
                                    "un parsable body"
                                }
                                bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString(),
                                    "message" to errorMessage
                                )
                            }
                            Logger.getInstance(context).invoke(
                                "BaseResponse",
                                "$eventName, ${bundle.get("url").toString().split("/api").last()}"
                            )
                            FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)

                            // The success flag decides the type, not the HTTP status. success true
                            // gives OK; success false with an error object gives KO carrying that
                            // message; anything else falls back to createGenericError.
                            val res = if (body != null) {
                                if (body is ApiResponse<*>) {
                                    val message = (body as ApiResponse<ItemsTotalCount<IncidentTypeRes>>)
                                    if (message.success)
                                        ApiResult(type = ApiResultType.OK, errorMessage = "", data = message)
                                    else message.error?.let {
                                        ApiResult(type = ApiResultType.KO, errorMessage = it.errorMessage(), data = message)
                                    } ?: createGenericError(context)
                                } else
                                    createGenericError(context)
                            } else createGenericError(context)

                            callback(res)

                        } else {
                            callback(ApiResult(type = ApiResultType.KO, errorMessage = context.getString(R.string.network_error), data = null))
                        }
                    }
                }

                override fun onFailure(call: Call<ApiResponse<ItemsTotalCount<IncidentTypeRes>>>, t: Throwable) {
                    // A transport failure with no HTTP response maps to the same network_error
                    // result as a failed error-code check.
                    callback(ApiResult(type = ApiResultType.KO, errorMessage = context.getString(R.string.network_error), data = null))
                }
            })
        }

        /**
         * Each call creates a new scope on the main immediate dispatcher, so the work is not tied
         * to any lifecycle. The callback runs only after setIncidentTypes returns, and the
         * returned Job lets callers wait for the write or cancel it.
         */
        fun setLocal(context: Context, values: List<IncidentTypeEnt>, callback: (() -> Unit)? = null): Job = CoroutineScope(
            Dispatchers.Main.immediate
        ).launch {
            DriveDb.getInstance(context).driveDao().apply {
                setIncidentTypes(values)
                callback?.let { it() }
            }
        }

        /**
         * Reads the stored incident types and passes them to the callback in a fresh coroutine on
         * the main immediate dispatcher.
         */
        private fun local(context: Context, callback: (List<IncidentTypeEnt>) -> Unit): Job = CoroutineScope(
            Dispatchers.Main.immediate
        ).launch {
            DriveDb.getInstance(context).driveDao().apply {
                callback(getIncidentTypes())
            }
        }

        fun executeFallbackLocal(context: Context, callback: (List<IncidentTypeEnt>?) -> Unit) {
            execute(context) { result ->
                if (result.type == ApiResultType.OK) {
                    val res = result
                        .data?.result?.items?.mapNotNull {
                            it.incidentType?.toIncidentTypeEnt()
                        } ?: emptyList()

                    // The callback fires only after the store completes, so a later local read
                    // returns this list.
                    setLocal(context, res) {
                        callback(res)
                    }
                } else {
                    // Any non-OK result, whether a server KO or a network error, falls back to the
                    // stored list instead of passing the error on.
                    local(context) { resultIncidentTypes ->
                        callback(resultIncidentTypes)
                    }
                }
            }
        }
    }
}
