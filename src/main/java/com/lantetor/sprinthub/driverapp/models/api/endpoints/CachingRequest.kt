/*
 * Replays API requests that were saved as CachingRequestEnt records, and manages the local store
 * of those records. execute turns a saved record back into a JSON POST through Retrofit, using the
 * bearer token saved in the record. It reads either the success body or the error body into
 * ApiResponse, logs the HTTP code to Logger and Firebase Analytics, and passes an ApiResult to the
 * caller. The other methods start coroutines on the main dispatcher that read, insert or delete
 * records through the DAO and return the results through callbacks. convert creates a new record
 * from settings and a payload, and returns null when no auth token is stored.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsData
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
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
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CachingRequest {
    companion object {
        const val TAG = "CreateVehicleLocation"

        /**
         * The lock covers only building and enqueueing the call. Responses arrive later through
         * Retrofit's callback, so concurrent executions can still complete in any order.
         */
        @Synchronized
        fun execute(context: Context, cache: CachingRequestEnt, callback: ((ApiResult<Any>) -> Unit)) {
            // Parsing and re-serialising the stored text throws JSONException unless dataBody
            // holds a JSON object, so a stored array or malformed string fails here before any
            // request is made.
            val dataBody = JSONObject(cache.dataBody).toString()
            val requestBody: RequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), dataBody)
            val service = RetrofitClient.apiService(context)
            // The endpoint and token both come from the record rather than current preferences, so
            // a request replays with the token captured when convert built it.
            val call = service.cachingRequest(cache.endPoint, requestBody, String.format(
                    context.getString(R.string.authenticate_bearer), cache.accessToken))

            call.enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                    var baseResponse: ApiResponse<Any>? = null
                    if (response.isSuccessful) {
                        // A successful response with an empty body leaves baseResponse null, which
                        // later maps to a generic error.
                        baseResponse = response.body()
                    } else {
                        val errorBody = response.errorBody()
                        if (errorBody != null) {
                            try {
                                val gson = Gson()
                                // errorBody.string() consumes the stream, so the body can be read
                                // only once here. If Gson cannot parse it, baseResponse stays null
                                // and the result becomes a generic error.
                                baseResponse = gson.fromJson(errorBody.string(), ApiResponse::class.java) as ApiResponse<Any>?
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }

                        }
                    }

                    if (context != null) {
                        var bundle: Bundle? = null
                        val code = response.code()
                        // The Analytics event name carries the status code, for example a 404 logs
                        // as "api_response_404".
                        val eventName = "api_response_" + code

                        when (code) {
                            // Only a 500 adds a message parameter. It uses the server's error
                            // message when the body parsed, and a fixed fallback text otherwise.
                            500 -> {
                                var message = "error message not found"
                                if (baseResponse is ApiResponse<*>) {
                                    val error = baseResponse.error
                                    if (error != null) {
                                        message = error.errorMessage() ?: "error message not found"
                                    }
                                } else {
                                    message = "un parsable body"
                                }

                                bundle = bundleOf(Pair("code", code.toString()),
                                        Pair("url", response.raw().request().url().toString()),
                                        Pair("message", message))
                            }
                            else -> bundle = bundleOf(Pair("code", code.toString()),
                                    Pair("url", response.raw().request().url().toString()))
                        }

                        // Only the part of the URL after the last "/api" is logged. A URL ending
                        // in "/api/v1/orders" with a 200 logs "api_response_200, /v1/orders". A
                        // URL without "/api" is logged whole.
                        Logger.getInstance(context).invoke("BaseResponse", eventName +
                                ", " +
                                bundle.get("url").toString().split("/api").last())
                        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
                    }

                    // The result is OK only when the parsed response has success set. It is KO
                    // with the server's message when success is false and an error is present.
                    // Every other case, such as no body, an unparsable body, or failure without an
                    // error object, becomes createGenericError.
                    val baseResult: ApiResult<Any> =
                            if (baseResponse != null) {

                                if (baseResponse is ApiResponse<*>) {
                                    if (baseResponse.success) {
                                        ApiResult(ApiResultType.OK, "", baseResponse)
                                    } else {
                                        val error = baseResponse.error
                                        if (error != null) {
                                            ApiResult(ApiResultType.KO, error.errorMessage(),
                                                    baseResponse)
                                        } else {
                                            createGenericError(context)
                                        }
                                    }
                                } else {
                                    createGenericError(context)
                                }
                            } else {
                                createGenericError(context)
                            }
                    callback.invoke(baseResult)
                }

                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    // Transport failures never reach onResponse, so the caller receives KO with
                    // the network error text and no response object.
                    callback.invoke(ApiResult(ApiResultType.KO, context.getString(R.string.network_error), null))
                }
            })
        }

        /**
         * Unlike execute, this only stores the records and sends nothing. Each call creates its
         * own CoroutineScope and returns the Job, which is the caller's only handle to cancel it.
         * If driveDao() returns null, nothing is stored but the callback still runs.
         */
        fun enqueue(context: Context, list: List<CachingRequestEnt>, callback: (() -> Unit)? = null) =
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    DriveDb.getInstance(context).driveDao()?.setCacheListWithUserId(list, context)
                    callback?.invoke()
                }

        fun local(context: Context, callback: (List<CachingRequestEnt>) -> Unit) = CoroutineScope(Dispatchers.Main.immediate).launch {
            // The callback receives the DAO's list unchanged; no filtering happens here.
            val baseResult = DriveDb.getInstance(context).driveDao().getCacheFirstWithPriorityByUserId()
            callback?.invoke(baseResult)
        }

        fun getAllLocalWithUser(context: Context, callback: ((List<CachingRequestEnt>) -> Unit)) =
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    // The DAO result is passed straight to the callback on the main dispatcher.
                    callback?.invoke(DriveDb.getInstance(context).driveDao().getCacheListByUserId())
                }

        fun getAllLocal(context: Context, callback: ((List<CachingRequestEnt>) -> Unit)) =
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    callback?.invoke(DriveDb.getInstance(context).driveDao().getAllCache())
                }

        fun userContainsCache(context: Context, callback: ((Boolean) -> Unit)) =
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    // The callback receives the DAO's Boolean as returned.
                    callback?.invoke(DriveDb.getInstance(context).driveDao().getUserContainsCache())
                }

        fun endpointsLocal(context: Context, endpoints: Array<String>, callback: ((List<CachingRequestEnt>) -> Unit)) =
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    // The endpoint strings are passed unchanged to the DAO query.
                    val baseResult = DriveDb.getInstance(context).driveDao().getCacheListByUserIdEndPoints(endpoints)
                    callback?.invoke(baseResult)
                }

        fun prioritiesLocal(
                context: Context,
                priorities: Array<Int>,
                callback: ((List<CachingRequestEnt>?) -> Unit)
        ) =
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    // The safe call on driveDao() is why this callback's list type is nullable: a
                    // null DAO delivers null instead of a list.
                    val baseResult = DriveDb.getInstance(context).driveDao()?.getCacheListByUserIdPriorityNo(priorities)
                    callback?.invoke(baseResult)
                }

        fun removeAllByPriorityType(
                context: Context,
                type: String,
                callback: (() -> Unit)? = null
        ) =
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    // Whether or not the DAO exists, the callback fires after this line, so
                    // callers cannot tell from it that anything was removed.
                    DriveDb.getInstance(context).driveDao()?.removeAllCacheByPriorityType(type)
                    callback?.invoke()
                }

        /**
         * The record is built from the current time in milliseconds, the endpoint, request code
         * and priority from settings, and the stored auth token. Because execute later parses
         * dataBody as a JSONObject, data must serialise to a JSON object; a list payload would be
         * stored but fail when sent.
         */
        fun convert(
                context: Context,
                settings: CachedSettingsData,
                data: Any,
                updateRoute: Boolean = false
        ) = LoginPreferences.getInstance(context).authToken?.let { token ->
            CachingRequestEnt(
                    endPoint = settings.endPoint,
                    dataBody = Gson().toJson(data),
                    dateCreated = System.currentTimeMillis(),
                    updateRoute = updateRoute,
                    priorityNumber = settings.priorityType.priority,
                    accessToken = token,
                    apiRequestCode = settings.requestCode)
        }
    }
}
