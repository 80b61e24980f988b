/*
 * Fetches the driver's mobile client warnings over Retrofit with the stored bearer token and
 * reports the outcome to a callback as an ApiResult, and also stores and reads back the driver
 * profile locally. execute enqueues the call and lets LoginPreferences.checkErrorCode vet the HTTP
 * code. It then parses a body from either the success or the error stream, logs an analytics
 * event, and maps the body to an OK, KO or generic error result. setLocal decodes two settings
 * from a profile, applies them to the location service and profile preferences, saves login data
 * when auth is given, and only then writes the profile to the database and calls back. local and
 * localEdition read the stored profile, or its edition, from the same database on the main
 * dispatcher.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.response.DriverAuth
import com.lantetor.sprinthub.driverapp.models.response.GetMobileClientWarningRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.GetProfilePreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetMobileClientWarnings {


    companion object {
        const val TAG = "GetMobileClientWarnings"

        /**
         * The lock covers only building and enqueueing the call. The response arrives later
         * through the Retrofit callback, outside the lock, so two quick calls can still deliver
         * their results in either order.
         */
        @Synchronized
        fun execute(
            context: Context,
            callback: (ApiResult<ApiResponse<List<GetMobileClientWarningRes>>?>) -> Unit
        ) {
            val loginPreferences = LoginPreferences.getInstance(context)
            // The stored auth token is put into the authenticate_bearer string resource to form
            // the Authorization header value.
            val call: Call<ApiResponse<List<GetMobileClientWarningRes>>> =
                RetrofitClient.api.getMobileClientWarnings(
                    String.format(context.getString(R.string.authenticate_bearer), loginPreferences.authToken)
                )

            call.enqueue(object : Callback<ApiResponse<List<GetMobileClientWarningRes>>> {
                override fun onResponse(
                    call: Call<ApiResponse<List<GetMobileClientWarningRes>>>,
                    response: Response<ApiResponse<List<GetMobileClientWarningRes>>>
                ) {
                    // checkErrorCode receives the raw HTTP code and hands a boolean to the lambda.
                    // Only when it is true is the body parsed and mapped. When it is false, the
                    // caller gets the same network_error KO result as a transport failure.
                    loginPreferences.checkErrorCode(response.code(), context) {
                        if (it) {
                            var body: ApiResponse<List<GetMobileClientWarningRes>>? = null
                            if (response.isSuccessful) {
                                body = response.body()
                            } else {
                                // Error responses carry no typed body, so the error stream is read
                                // as text and parsed with Gson into a raw ApiResponse. This keeps
                                // the server's error message available. The cast is unchecked, so
                                // the list element type is not verified. Malformed JSON leaves
                                // body null, which later becomes a generic error.
                                response.errorBody()?.let {
                                    try {
                                        val jsonString = it.string()
                                        body = Gson().fromJson(jsonString, ApiResponse::class.java) as ApiResponse<List<GetMobileClientWarningRes>>?
                                    } catch (e: JsonSyntaxException) {
                                        e.printStackTrace()
                                    }
                                }
                            }

                            val code = response.code()
                            // context is a non-null parameter, so this block runs for every
                            // response that passes checkErrorCode.
                            context?.let { gContext ->
                                val event = "api_response_$code"
                                // Only a 500 adds a message to the analytics bundle. If the body
                                // could not be parsed, the message is "un parsable body". If it
                                // was parsed but has no error object, the message is "error
                                // message not found".
                                val bundle = if (code != 500) bundleOf(
                                    "code" to code.toString(),
                                    "url" to response.raw().request().url().toString()
                                ) else {
                                    var errorMessage = "un parsable body"
                                    var usingBody = body
                                    if (usingBody is ApiResponse<*>) {
                                        errorMessage =
                                            usingBody.error?.errorMessage()
                                                ?: "error message not found"
                                    }
                                    bundleOf(
                                        "code" to code.toString(),
                                        "url" to response.raw().request().url().toString(),
                                        "message" to errorMessage
                                    )
                                }
                                // The logged path is the text after the last "/api" in the request
                                // URL. For example, a URL ending in "/api/driver/warnings" is
                                // logged as "/driver/warnings".
                                Logger.getInstance(gContext).invoke("BaseResponse", "$event, ${(bundle.get("url").toString().split("/api").last())}")
                                FirebaseAnalytics.getInstance(gContext).logEvent(event, bundle)
                            }

                            // The result depends on the body's success flag, not the HTTP status.
                            // A parsed error body with success true is still reported as OK, with
                            // an empty message.
                            when (val useBody = body) {
                                null -> {
                                    callback.invoke(createGenericError(context))
                                }

                                else -> {
                                    when (useBody) {
                                        is ApiResponse<*> -> {
                                            val apiResponse =
                                                useBody as ApiResponse<List<GetMobileClientWarningRes>>
                                            if (apiResponse.success) {
                                                callback.invoke(
                                                    ApiResult(
                                                        ApiResultType.OK,
                                                        "",
                                                        apiResponse
                                                    )
                                                )
                                            } else {
                                                // A failed response with an error object yields KO
                                                // with the server's message and keeps the response
                                                // attached. Without an error object, the caller gets
                                                // the generic error.
                                                when (val error = apiResponse.error) {
                                                    null -> callback.invoke(
                                                        createGenericError(context)
                                                    )

                                                    else -> {
                                                        callback.invoke(
                                                            ApiResult(
                                                                ApiResultType.KO,
                                                                error.errorMessage(),
                                                                apiResponse
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }

                                        else -> {
                                            callback.invoke(createGenericError(context))
                                        }
                                    }
                                }
                            }
                        } else {
                            return@checkErrorCode callback.invoke(
                                ApiResult(
                                    ApiResultType.KO,
                                    context.getString(R.string.network_error),
                                    null
                                )
                            )
                        }
                    }
                }

                // Reached when no HTTP response exists at all, for example when the connection
                // fails. The result has no response attached.
                override fun onFailure(
                    call: Call<ApiResponse<List<GetMobileClientWarningRes>>>,
                    t: Throwable
                ) {
                    callback.invoke(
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
         * Runs on Dispatchers.Main.immediate and returns the launched Job. When called from the
         * main thread, the work up to the first suspension runs before setLocal returns. The
         * optional callback fires only after the database write.
         */
        fun setLocal(
            context: Context,
            value: ProfileEnt,
            auth: DriverAuth? = null,
            callback: (() -> Unit)? = null
        ) = CoroutineScope(Dispatchers.Main.immediate).launch {
            // Finds the AUTO_LOG_OFF_DELAY setting, base64-decodes its value and parses the
            // decoded text as a JSON integer. For example, decoded text "15" gives 15. Decoded
            // text "abc" makes Gson throw and gives null, as do a missing setting and a failed
            // decode. Int::class.javaObjectType makes Gson return a nullable boxed Integer rather
            // than a primitive.
            val minutes =
                value.appSettings?.items?.firstOrNull { it.attribute == AppSettings.AUTO_LOG_OFF_DELAY.value }?.value.let {
                    when (
                        val gson = it.let { base64 ->
                            val decoded = StringUtils.base64DecodeString(base64)
                            if (decoded == null) null else try {
                                Gson().fromJson(
                                    decoded,
                                    Int::class.javaObjectType
                                )
                            } catch (e: Exception) {
                                null
                            }
                        }
                    ) {
                        null -> null

                        else -> {
                            gson
                        }
                    } ?: null // This accomodates for returning null in case it's an invalid value or null to begin with.
                }
            // Same decoding as the auto log-off delay, applied to the
            // LOCATION_SERVICE_UPDATE_DISTANCE setting. The result is used as a displacement in
            // meters.
            val locationMeters =
                value.appSettings?.items?.firstOrNull { it.attribute == AppSettings.LOCATION_SERVICE_UPDATE_DISTANCE.value }?.value.let {
                    when (
                        val gson = it.let { base64 ->
                            val decoded = StringUtils.base64DecodeString(base64)
                            if (decoded == null) null else try {
                                Gson().fromJson(
                                    decoded,
                                    Int::class.javaObjectType
                                )
                            } catch (e: Exception) {
                                null
                            }
                        }
                    ) {
                        null -> null

                        else -> {
                            gson
                        }
                    } ?: null // This accomodates for returning null in case it's an invalid value or null to begin with.
                }
            // A null or unchanged distance leaves the location service's current value untouched.
            // The shared static field is written only when the parsed value differs.
            if (locationMeters != null && locationMeters != LocationUpdatesService.manualSmallestDisplacementMeters)
                LocationUpdatesService.manualSmallestDisplacementMeters = locationMeters
            // loginTime and getProfileTimeMillis share this one timestamp so they match exactly.
            // getLoginMillis reads the clock again and can differ by a few milliseconds.
            val now = System.currentTimeMillis()

            // Credentials and the token are overwritten only when auth is passed. Without it, the
            // existing login state is kept and only the profile is refreshed.
            if (auth != null) {
                with(LoginPreferences.getInstance(context)) {
                    loggedIn = true
                    username = auth.username
                    password = auth.encryptedPassword
                    authToken = auth.token
                    loginTime = now
                    secsExpiration = auth.expiration
                    getLoginMillis = System.currentTimeMillis()
                }
            }
            with(GetProfilePreferences.getInstance(context)) {
                getProfileTimeMillis = now
                // The stored auto log-off delay changes only when a valid, different value was
                // decoded. An invalid setting never clears the current delay.
                if(minutes != null && minutes != autoLogOffDelayMin)
                    autoLogOffDelayMin = minutes
            }
            // The profile is written after all preference updates, so a callback sees both the
            // preferences and the database already updated.
            DriveDb.getInstance(context).driveDao().setProfile(context, value, auth)
            callback?.invoke()
        }

        fun local(
            context: Context,
            callback: (ProfileEnt?) -> Unit
        ) = CoroutineScope(Dispatchers.Main.immediate).launch {
            // Passes whatever profile the DAO returns, which can be null when none is stored. The
            // callback runs on the main thread.
            callback(DriveDb.getInstance(context).driveDao().selectProfileEnt())
        }

        fun localEdition(
            context: Context,
            callback: (String?) -> Unit
        ) = CoroutineScope(Dispatchers.Main.immediate).launch {
            // Reads only the stored profile's edition string. This lets a caller compare editions
            // without loading the whole ProfileEnt.
            callback(DriveDb.getInstance(context).driveDao().selectProfileEdition())
        }
    }
}
