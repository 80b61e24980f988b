/*
 * Keeps app-wide settings in the "AppPreferences" file: a privacy-policy acceptance flag, a
 * scanner status stored as a Gson JSON string, and two scanner integers. Each property reads
 * straight from pref and writes through the BasePreferences save helpers.
 */
package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantetor.sprinthub.driverapp.models.response.GetPickupOrderStatusTypesItem
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder

class AppPreferences private constructor(context: Context): BasePreferences(context, "AppPreferences") {

    enum class Key(val value: String) {
        ACCEPT_PRIVACY_POLICY("acceptPrivacyPolicy"),
        SCANNER_STATUS("scannerStatus"),
        SCANNER_STATUS_USER_ID("scannerStatusUserId"),
        SCANNER_STATUS_COUNT("scannerStatusCount")
    }

    var acceptPrivacyPolicy: Boolean
        get() {
            return pref.getBoolean(Key.ACCEPT_PRIVACY_POLICY.value, false)
        }
        set(value) {
            saveBoolean(Key.ACCEPT_PRIVACY_POLICY.value, value)
        }

    var scannerStatus: GetPickupOrderStatusTypesItem?
        get() {
            val str = pref.getString(Key.SCANNER_STATUS.value, null)
            // A missing key yields null; a stored string is parsed back into a
            // GetPickupOrderStatusTypesItem.
            return if (str != null) {
                val gson = Gson()
                val type = object : TypeToken<GetPickupOrderStatusTypesItem>(){}.type
                gson.fromJson(str, type)
            } else {
                null
            }
        }
        set(value) {
            if (value != null) {
                val gson = Gson()
                val jsonStr = gson.toJson(value)
                saveString(Key.SCANNER_STATUS.value, jsonStr)
            } else {
                // Writing null through saveNullString removes the key, so the getter returns null
                // afterwards; saveString would ignore null and keep the old status.
                saveNullString(Key.SCANNER_STATUS.value, null)
            }
        }

    var scannerStatusUserId: Int?
        get() {
            // Returns -1, not null, when nothing is stored; assigning null leaves the stored value
            // unchanged because saveInt skips null.
            return pref.getInt(Key.SCANNER_STATUS_USER_ID.value, -1)
        }
        set(value) {
            saveInt(Key.SCANNER_STATUS_USER_ID.value, value)
        }

    var scannerStatusCount: Int?
        get() {
            return pref.getInt(Key.SCANNER_STATUS_COUNT.value, -1)
        }
        set(value) {
            saveInt(Key.SCANNER_STATUS_COUNT.value, value)
        }

    /**
     * Passes the private constructor to SingletonHolder; callers get an instance through the
     * companion rather than constructing one directly.
     */
    companion object : SingletonHolder<AppPreferences, Context>(::AppPreferences)

}
