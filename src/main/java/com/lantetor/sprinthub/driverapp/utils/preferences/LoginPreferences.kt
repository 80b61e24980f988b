/*
 * Stores login credentials, token timing, location, mileage and error flags in a named preferences
 * store shared through a SingletonHolder instance, and drives recovery from API errors.
 * checkErrorCode is the entry point after a request. A 401 triggers re-authentication through the
 * location service, while two consecutive untagged 500s set forceLogoutFlag, show a centered toast
 * and call forceLogout. forceLogout first drops the optional cached requests, and only in that
 * removal's callback clears this store, the profile store and the stops store and sends the user
 * back to LoginActivity. isCacheIdle and isLoginNeedRefresh compare the stored timestamps with
 * System.currentTimeMillis.
 */
package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService
import java.util.concurrent.TimeUnit

class LoginPreferences private constructor(context: Context) :
    BasePreferences(context, "LoginPreferences") {

    companion object : SingletonHolder<LoginPreferences, Context>(::LoginPreferences) {
        const val TAG = "LoginPreferences"
    }

    /**
     * Values are the stored key names; ERROR_API_CODE backs the flag that tracks 500 responses in
     * checkErrorCode.
     */
    enum class Key(val value: String) {
        LOGGED_IN("loggedIn"),
        USERNAME("username"),
        PASSWORD("password"),
        AUTH_TOKEN("authToken"),
        GET_LOGIN_MILLIS("getLoginMillis"),
        CURRENT_LOCATION("currentLocation"),
        CURRENT_MILEAGE("currentMileage"),
        LOGIN_TIME_MILLIS("loginTimeMillis"),
        EXPIRATION_SEC("expireInSeconds"),
        CACHING_LAST_MODIFICATION("cachingLastModification"),
        ERROR_API_CODE("error_400"),
        FORCE_LOGOUT("force_logout"),
        NOTIFICATION_LOGOUT("notif_logout")
    }

    /**
     * Age threshold for isCacheIdle, 30 minutes in milliseconds.
     */
    private val cacheIdle =
        TimeUnit.MINUTES.toMillis(30)
    private val loginRefresh = TimeUnit.HOURS.toMillis(1) //Константа для обновления Access Token

    var loggedIn: Boolean
        get() {
            return pref.getBoolean(Key.LOGGED_IN.value, false)
        }

        set(loggedIn) {
            saveBoolean(Key.LOGGED_IN.value, loggedIn)
        }

    var username: String?
        get() {
            return pref.getString(Key.USERNAME.value, null)
        }

        set(username) {
            saveString(Key.USERNAME.value, username)
        }

    var password: String?
        get() {
            return pref.getString(Key.PASSWORD.value, null)
        }

        set(password) {
            saveString(Key.PASSWORD.value, password)
        }

    var authToken: String?
        get() {
            return pref.getString(Key.AUTH_TOKEN.value, null)
        }

        set(authToken) {
            saveString(Key.AUTH_TOKEN.value, authToken)
        }

    var getLoginMillis: Long
        get() {
            return pref.getLong(Key.GET_LOGIN_MILLIS.value, 0)
        }

        set(date) {
            saveLong(Key.GET_LOGIN_MILLIS.value, date)
        }

    var currentLocation: Geocode?
        get() {
            val mapString = pref.getString(Key.CURRENT_LOCATION.value, null)
            return mapString?.let {
                Gson().fromJson(it, Geocode::class.java)
            }
        }

        set(latLng) {
            // Assigning null is ignored, so the last stored location stays readable.
            latLng?.let {
                saveString(Key.CURRENT_LOCATION.value, Gson().toJson(it))
            }
        }

    var currentMileage: Float
        get() {
            return pref.getFloat(Key.CURRENT_MILEAGE.value, 0f)
        }

        set(millage) {
            saveFloat(Key.CURRENT_MILEAGE.value, millage)
        }

    var loginTime: Long
        get() {
            return pref.getLong(Key.LOGIN_TIME_MILLIS.value, 0)
        }

        set(loginTime) {
            saveLong(Key.LOGIN_TIME_MILLIS.value, loginTime)
        }

    /**
     * The getter returns 0 when unset and never null; the setter needs a non-null value, because
     * !! throws on null.
     */
    var secsExpiration: Long?
        get() {
            return pref.getLong(Key.EXPIRATION_SEC.value, 0)//in sec
        }

        set(secsExpiration) {
            return saveLong(Key.EXPIRATION_SEC.value, secsExpiration!!)
        }

    var cachingLastModification: Long
        get() {
            return pref.getLong(Key.CACHING_LAST_MODIFICATION.value, 0)
        }

        set(timeMillis) {
            saveLong(Key.CACHING_LAST_MODIFICATION.value, timeMillis)
        }

    fun getErrorApiCodeFlag(): Boolean {
        return pref.getBoolean(Key.ERROR_API_CODE.value, false)
    }

    fun setErrorApiCodeFlag(status: Boolean) {
        saveBoolean(Key.ERROR_API_CODE.value, status)
    }

    /**
     * True once more than 30 minutes have passed since cachingLastModification, and also true with
     * the default 0. Example: a change 40 minutes ago gives 2400000 ms elapsed, which is above
     * 1800000, so the cache counts as idle.
     */
    val isCacheIdle get() =
        cacheIdle < System.currentTimeMillis() - cachingLastModification

    var forceLogoutFlag: Boolean
        get() {
            return pref.getBoolean(Key.FORCE_LOGOUT.value, false)
        }

        set(status) {
            saveBoolean(Key.FORCE_LOGOUT.value, status)
        }

    var notifLogoutFlag: Boolean
        get() {
            return pref.getBoolean(Key.NOTIFICATION_LOGOUT.value, false)
        }

        set(status) {
            saveBoolean(Key.NOTIFICATION_LOGOUT.value, status)
        }

    /**
     * True when more than an hour has passed since getLoginMillis, and always true while it still
     * holds its default 0.
     */
    fun isLoginNeedRefresh() =
        loginRefresh < System.currentTimeMillis() - getLoginMillis


    /**
     * Reports through callback whether the caller may carry on. Some branches never invoke it: a
     * 401 from LoginActivity, or a 401 when MainActivity.instance or its mService is null.
     */
    fun checkErrorCode(
        code: Int,
        context: Context,
        tag: String = "",
        callback: (success: Boolean) -> Unit
    ) {
        val log = Logger.getInstance(context)
        when {
            // Only a 401 leaves the error flag untouched, so a 401 between two 500s does not reset
            // the two-strike count.
            code == 401 -> {
                if (context is LocationUpdatesService) {
                    log.invoke(TAG, "Refresh token from location service context")
                    context.authenticateDriver { success ->
                        callback.invoke(success)
                    }
                } else if (context is LoginActivity) {
                    log.invoke(TAG, "Do nothing")
                } else {
                    log.invoke(TAG, "Refresh token from main activity context")
                    MainActivity.instance?.mService?.authenticateDriver { success ->
                        callback.invoke(success)
                    }
                }
            }
            // Two-strike rule: the first 500 only sets the flag and reports success, and a second
            // 500 before any other non-401 code forces logout. Example: 500 then 500 logs out,
            // while 500, 200, 500 does not, because the 200 clears the flag. A 500 with a
            // non-empty tag falls to the else branch.
            code == 500 && tag == "" -> {
                if (getErrorApiCodeFlag()) {
                    log.invoke(TAG, "500 error 2nd")

                    forceLogoutFlag = true

                    showToast(context.getString(R.string.please_relogin_again), context)

                    forceLogout(context)
                    callback.invoke(false)
                } else {
                    log.invoke(TAG, "500 error 1st")
                    setErrorApiCodeFlag(true)
                    callback.invoke(true)
                }
            }
            else -> {
                // Every other response, tagged 500s included, resets the flag and reports success.
                if (getErrorApiCodeFlag())
                    log.invoke(TAG, "500 error removed")
                setErrorApiCodeFlag(false)
                callback.invoke(true)
            }
        }
    }

    fun forceLogout(context: Context) {
        val log = Logger.getInstance(context)
        log.invoke(TAG, "START FORCE Logout")
        // Cleanup waits for the optional cache removal callback, so preferences are cleared and
        // screens changed only after that removal completes.
        CachingRequest.removeAllByPriorityType(
            context,
            CachedPriorityType.OPTIONAL.data.type
        ) {
            log.invoke(TAG, "Optional cache removed")
            // Casting to Any lets Kotlin compile the is-check, since Context and BaseFragment are
            // unrelated types.
            log.invoke(TAG, "IS FRAGMENT = ${(context as Any) is BaseFragment}")
            when {
                // The service clears all three stores, stops its own location updates and finishes
                // MainActivity if it exists; LoginActivity is opened only when MainActivity is in
                // the foreground.
                context is LocationUpdatesService -> {
                    log.invoke(TAG, "context from LocationUpdatesService")
                    clear()
                    context.removeLocationUpdates()
                    GetProfilePreferences.getInstance(context)
                        .clear()
                    GetStopsPreferences.getInstance(context).clear()

                    MainActivity.instance?.apply {
                        finish()
                        if (isForeground) {
                            LoginActivity.start(this)
                            finish()
                        }
                    }
                }
                // From LoginActivity nothing is cleared.
                context is LoginActivity -> {
                    log.invoke(TAG, "context from LoginActivity")
                }
                else -> {
                    log.invoke(TAG, "context not from LocationUpdatesService")
                    // Any other context relies on MainActivity.instance; if that is null, no state
                    // is cleared.
                    val mainActivity = MainActivity.instance
                    if (mainActivity != null) {
                        log.invoke(TAG, "context from MainActivity")
                        clear()
                        mainActivity.mService?.removeLocationUpdates()
                        GetProfilePreferences.getInstance(mainActivity).clear()
                        GetStopsPreferences.getInstance(mainActivity).clear()
                        mainActivity.finish()
                        if (mainActivity.isForeground) {
                            LoginActivity.start(mainActivity)
                            mainActivity.finish()
                        }
                    }
                }
            }
        }
    }

    private fun showToast(message: String, context: Context) {
        // On API 30 and above, setGravity has no effect on plain text toasts, so a custom layout
        // view is inflated there to keep the message centered.
        if (Build.VERSION.SDK_INT < 30) {
            val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else {
            val toast = Toast(context)
            val view = LayoutInflater.from(context).inflate(R.layout.view_custom_toast, null)
            val textView: TextView = view.findViewById(R.id.toastMsg)
            textView.text = message
            toast.view = view
            toast.duration = Toast.LENGTH_LONG
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }
}
