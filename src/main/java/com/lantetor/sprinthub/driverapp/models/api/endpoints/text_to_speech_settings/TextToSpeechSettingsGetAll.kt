/*
 * Fetches the text-to-speech settings from the backend and stores or reads them in the local
 * database. execute builds a bearer header from the saved auth token and enqueues an asynchronous
 * Retrofit call. Each response is checked by LoginPreferences.checkErrorCode and logged to
 * Firebase Analytics under its status code. It is then turned into an ApiResult of type OK, KO or
 * a generic error for the caller. setLocal and the two local overloads each start a coroutine on
 * the main dispatcher, run one DAO call and pass the outcome to their callback.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.text_to_speech_settings

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.local.Items
import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt
import com.lantetor.sprinthub.driverapp.models.response.TextToSpeechSettingsRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Has no instance state. Every entry point is in the companion object and is called through the
 * class name.
 */
class TextToSpeechSettingsGetAll {
    companion object {
        const val TAG = "TextToSpeechSettingsGetAll"

        /**
         * Fetch all text to speech settings
         * @param context Context
         * @param callback success or failure
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (ApiResult<ApiResponse<Items<TextToSpeechSettingsRes>>?>) -> Unit
        ) {
            // The preferences instance is kept because the response handler later uses it again to
            // check the status code.
            val loginPreferences = LoginPreferences.getInstance(context)
            val authToken = String.format(
                context.getString(R.string.authenticate_bearer), loginPreferences.authToken
            )

            val networkService = RetrofitClient.api
            val call: Call<ApiResponse<Items<TextToSpeechSettingsRes>>> =
                networkService.textToSpeechSettingsGetAll(authToken)

            // enqueue returns at once, so @Synchronized only serialises building and enqueuing the
            // call. Responses from overlapping calls can reach their callbacks in any order.
            call.enqueue(object : Callback<ApiResponse<Items<TextToSpeechSettingsRes>>> {
                override fun onResponse(
                    call: Call<ApiResponse<Items<TextToSpeechSettingsRes>>>,
                    response: Response<ApiResponse<Items<TextToSpeechSettingsRes>>>
                ) {
                    // The response is parsed only when checkErrorCode reports success through its
                    // callback. Otherwise the caller gets a KO result with the network_error text
                    // and a null payload, and no analytics event is logged.
                    loginPreferences.checkErrorCode(response.code(),
                        context,
                        callback = { isSuccess ->
                            if (isSuccess) {
                                var res: ApiResponse<Items<TextToSpeechSettingsRes>>? = null
                                // For a 2xx status the typed body is used as is, and it can still
                                // be null.
                                if (response.isSuccessful) {
                                    res = response.body()
                                } else if (response.errorBody() != null) {
                                    // A non-2xx error body is parsed as a raw ApiResponse so its
                                    // error field can still be read. The cast to the typed form is
                                    // unchecked. If the JSON is malformed, res stays null and the
                                    // generic error below is returned.
                                    try {
                                        val gson = Gson()
                                        res = gson.fromJson(
                                            response.errorBody()!!.string(),
                                            ApiResponse::class.java
                                        ) as ApiResponse<Items<TextToSpeechSettingsRes>>?
                                    } catch (e: JsonSyntaxException) {
                                        e.printStackTrace()
                                    }
                                }
                                // firebase analytics
                                val code = response.code()
                                context.let {
                                    val eventName = "api_response_$code"
                                    // Only status 500 adds a message entry to the event bundle. It
                                    // falls back to "un parsable body" when res could not be
                                    // parsed, and to "error message not found" when the error has
                                    // no message.
                                    val bundle: Bundle = when (code) {
                                        500 -> {
                                            var message = "un parsable body"
                                            if (res is ApiResponse<*>) {
                                                val error = res.error
                                                message = error?.errorMessage()
                                                    ?: "error message not found"
                                            }
                                            bundleOf(
                                                "code" to code.toString(),
                                                "url" to response.raw().request().url().toString(),
                                                "message" to message
                                            )
                                        }
                                        else -> {
                                            bundleOf(
                                                "code" to code.toString(),
                                                "url" to response.raw().request().url().toString()
                                            )
                                        }
                                    }
                                    // Logs only the part of the URL after the last "/api". For
                                    // example, a request to host/api/settings logs
                                    // "api_response_200, /settings".
                                    Logger.getInstance(it)(
                                        "BaseResponse",
                                        "$eventName, ${bundle["url"].toString().split("/api").last()}"
                                    )
                                    FirebaseAnalytics.getInstance(context).logEvent(
                                        eventName, bundle
                                    )
                                }
                                // Starts from the generic error. That result stands when res is
                                // null, or when success is false and no error object was sent.
                                var resObj = createGenericError<ApiResponse<Items<TextToSpeechSettingsRes>>>(context)
                                if (res is ApiResponse<*>) {
                                    // The success flag in the body decides the outcome, not the
                                    // HTTP status. So a non-2xx error body with success set to
                                    // true still yields OK.
                                    if (res.success) {
                                        // success
                                        resObj = ApiResult(
                                            ApiResultType.OK, "",
                                            res as ApiResponse<Items<TextToSpeechSettingsRes>>
                                        )
                                    } else {
                                        // response with error
                                        val error = res.error
                                        // A failed response is reported as KO with the server's
                                        // error message only when the error object is present. The
                                        // parsed response is attached so the caller can inspect
                                        // it.
                                        if (error != null) {
                                            resObj = ApiResult(
                                                ApiResultType.KO,
                                                error.errorMessage(),
                                                res as ApiResponse<Items<TextToSpeechSettingsRes>>
                                            )
                                        }
                                    }
                                }
                                // Exactly one callback is made per response, on whatever thread
                                // Retrofit delivers callbacks.
                                callback(resObj)
                            } else {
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

                // Runs for transport failures, such as no connection or a timeout, and for
                // conversion exceptions. It gives the same KO network_error result as a rejected
                // status code but logs no analytics event.
                override fun onFailure(
                    call: Call<ApiResponse<Items<TextToSpeechSettingsRes>>>,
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
         * Insert / update text to speech cat. into the db
         * @param context Context
         * @param values cat. values
         * @param callback() -> success action
         */
        fun setLocal(
            context: Context, values: Items<TextToSpeechSettingsRes>, callback: (() -> Unit)? = null
        ): Job = CoroutineScope(Main.immediate).launch {
            // Main.immediate starts the work without a redispatch when the caller is already on
            // the main thread. The returned Job is the only handle for cancelling, because the new
            // scope is not tied to any lifecycle.
            val db = DriveDb.getInstance(context)
            val txtToSpeechSettingsDao = db.driveDao()
            txtToSpeechSettingsDao.setTextToSpeechSettings(values)
            // The callback runs only after setTextToSpeechSettings returns. If the DAO call
            // throws, the callback is never invoked.
            callback?.let { it() }
        }

        /**
         * Fetch a text to speech setting based on the code
         * @param context Context
         * @param callback get local db values
         */
        fun local(
            context: Context, code: String, callback: (TextToSpeechSettingsEnt?) -> Unit
        ): Job = CoroutineScope(Main.immediate).launch {
            val db = DriveDb.getInstance(context)
            // The callback receives null when the DAO finds no setting for the given code.
            val settings = db.driveDao().getTextToSpeechSettingsByCode(code)
            callback(settings)
        }

        /**
         * Fetch all text to speech settings from the local db
         * @param context Context
         * @param callback get local db values
         */
        fun local(
            context: Context, callback: (List<TextToSpeechSettingsEnt>) -> Unit
        ): Job = CoroutineScope(Main.immediate).launch {
            val db = DriveDb.getInstance(context)
            // Passes on the whole list as the DAO returns it.
            val settings = db.driveDao().getTextToSpeechSettings()
            callback(settings)
        }
    }

}
