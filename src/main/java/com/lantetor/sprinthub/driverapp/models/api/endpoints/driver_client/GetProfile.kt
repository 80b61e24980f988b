/*
 * Fetches the driver profile from the server, turns the HTTP outcome into an ApiResult, and saves
 * or reads the profile locally. execute sends the stored bearer token and checks the status code
 * through LoginPreferences. It logs each response code to Logger and Firebase Analytics, then
 * gives the caller an OK result, a KO result with the server's message, or a generic error.
 * setLocal applies the profile's encoded app settings and any login data before writing the
 * profile to the database. local and localEdition read back from that same DAO.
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
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetProfile {
  companion object {

    const val TAG = "GetProfile"

    /**
     * The lock is held only while the call is built and enqueued, so it does not serialise the
     * responses that arrive later in onResponse or onFailure.
     */
    @Synchronized
    fun execute(
      context: Context,
      callback: (ApiResult<ApiResponse<ProfileEnt>>) -> Unit,
    ) {
      val preferences = LoginPreferences.getInstance(context)
      // The token saved at login is put into the authenticate_bearer string resource to form the
      // Authorization value.
      val authToken = String.format(context.getString(R.string.authenticate_bearer),
        preferences.authToken)

      RetrofitClient.api
        .getProfile(authToken)
        .enqueue(object : Callback<ApiResponse<ProfileEnt>> {
          override fun onResponse(call: Call<ApiResponse<ProfileEnt>>, response: Response<ApiResponse<ProfileEnt>>) {
            // The body is processed only when checkErrorCode passes true to this lambda; false
            // gives the caller a KO result with the network error message and no body.
            preferences.checkErrorCode(response.code(), context) {
              if (it) {
                var body: Any? = null
                try {
                  // A 2xx response uses the typed body, while an error body is read as text and
                  // parsed as a raw ApiResponse; malformed JSON is caught and leaves body null,
                  // which leads to the generic error below.
                  body = if (response.isSuccessful) response.body() else response.errorBody()?.let { errorBody ->
                    val json = errorBody.string()
                    return@let com.google.gson.Gson().fromJson(json, ApiResponse::class.java)
                  }
                } catch (ex: JsonSyntaxException) {
                  ex.printStackTrace()
                }

                val code = response.code()

                context.let { context ->
                  val bundle = if (code == 500) {
                    // Only a 500 response adds the server's error message to the analytics bundle,
                    // with fixed fallbacks when that message is missing or the body could not be
                    // parsed.
                    val message = if (body is ApiResponse<*>) {
                      body.error?.errorMessage() ?: "error message not found"
                    } else {
                      "un parsable body"
                    }

                    bundleOf(
                      "code" to code.toString(),
                      "url" to response.raw().request().url().toString(),
                      "message" to message,
                    )
                  } else {
                    bundleOf(
                      "code" to code.toString(),
                      "url" to response.raw().request().url().toString(),
                    )
                  }

                  // For example, a 404 response yields the event name api_response_404.
                  val key = "api_response_${code}"

                  // The log keeps only the part of the URL after the last "/api", so a path ending
                  // in "/api/profile" logs as "/profile"; a URL without "/api" is logged whole.
                  Logger.getInstance(context).invoke("BaseResponse", "$key, ${bundle["url"].toString().split("/api").last()}")

                  FirebaseAnalytics.getInstance(context).logEvent(key, bundle)
                }

                val ret = if(body is ApiResponse<*>) {
                  body as ApiResponse<ProfileEnt>

                  if(body.success) {
                    ApiResult(ApiResultType.OK, errorMessage = "", body)
                  } else {
                    // A failed body that carries no error object falls back to the generic error.
                    body.error?.let {
                      ApiResult(ApiResultType.KO, errorMessage = it.errorMessage(), body)
                    } ?: createGenericError(context)
                  }
                } else {
                  createGenericError(context)
                }

                callback(ret)
              } else {
                callback(
                  ApiResult(
                    ApiResultType.KO,
                    errorMessage = context.getString(R.string.network_error),
                    null,
                  ))
              }
            }
          }

          // Transport failures such as no connectivity or a timeout never reach checkErrorCode and
          // always report the network error.
          override fun onFailure(call: Call<ApiResponse<ProfileEnt>>, t: Throwable) {
            callback(
              ApiResult(
                ApiResultType.KO,
                errorMessage = context.getString(R.string.network_error),
                null
              ))
          }
        })
    }

    /**
     * Returns the launched Job; with Dispatchers.Main.immediate, the body starts at once when
     * called from the main thread.
     */
    fun setLocal(
      context: Context,
      value: ProfileEnt,
      auth: DriverAuth? = null,
      callback: (() -> Unit)? = null
    ) = CoroutineScope(Dispatchers.Main.immediate).launch {
      // App setting values are Base64-encoded JSON
      val profileAutoLogOff = value.appSettings?.items
        ?.find { it.attribute == AppSettings.AUTO_LOG_OFF_DELAY.value }?.value
        .let { StringUtils.base64DecodeString(it) }?.let {
          // A value that is missing, fails to decode, or is not an integer becomes null, and the
          // matching setting is then left unchanged.
          try {
            return@let Gson().fromJson(it, Int::class.javaObjectType)
          } catch (e: Exception) {
            return@let null
          }
        }

      val profileDistanceUpdate = value.appSettings?.items
        ?.find { it.attribute == AppSettings.LOCATION_SERVICE_UPDATE_DISTANCE.value }?.value
        .let { StringUtils.base64DecodeString(it) }?.let {
          try {
            return@let Gson().fromJson(it, Int::class.javaObjectType)
          } catch (e: Exception) {
            return@let null
          }
        }

      // The location service's displacement threshold is written only when it differs from the
      // current value.
      profileDistanceUpdate?.let {
        if(it != LocationUpdatesService.manualSmallestDisplacementMeters) {
          LocationUpdatesService.manualSmallestDisplacementMeters = it
        }
      }

      // One timestamp is shared by loginTime and getProfileTimeMillis, while getLoginMillis reads
      // the clock again.
      val currentTime = System.currentTimeMillis()

      // Without a DriverAuth, the login preferences are left untouched and only the profile data
      // is refreshed.
      auth?.let {
        with(LoginPreferences.getInstance(context)) {
          loggedIn = true

          username = auth.username
          password = auth.encryptedPassword

          authToken = auth.token
          loginTime = currentTime
          secsExpiration = auth.expiration
          getLoginMillis = System.currentTimeMillis()
        }
      }

      with(GetProfilePreferences.getInstance(context)) {
        getProfileTimeMillis = currentTime

        profileAutoLogOff?.let {
          if(it != autoLogOffDelayMin) {
            autoLogOffDelayMin = it
          }
        }
      }

      // The profile, along with any auth, is stored only after the preferences are updated, and
      // the callback runs after this call returns.
      DriveDb.getInstance(context)
        .driveDao()
        .setProfile(context, value, auth)

      callback?.let {
        it()
      }
    }

    /**
     * The callback receives whatever profile the DAO holds, or null when none is stored.
     */
    fun local(context: Context, callback: (ProfileEnt?) -> Unit) =
      CoroutineScope(Dispatchers.Main.immediate).launch {
        callback(
          DriveDb.getInstance(context)
            .driveDao()
            .selectProfileEnt()
        )
      }

    /**
     * This reads the stored profile edition string through the same DAO on the main dispatcher.
     */
    fun localEdition(context: Context, callback: (String) -> Unit) =
      CoroutineScope(Dispatchers.Main.immediate).launch {
        callback(
          DriveDb.getInstance(context)
            .driveDao()
            .selectProfileEdition()
        )
      }
  }
}
