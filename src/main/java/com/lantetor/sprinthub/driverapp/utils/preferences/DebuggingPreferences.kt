/*
 * Holds two debugging settings in the "DebuggingPreferences" file: the showBlindCount flag, false
 * by default, and blindCountCode, which is null until saved.
 */
package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder

class DebuggingPreferences private constructor(context: Context): BasePreferences(context, "DebuggingPreferences") {

    enum class Key(val value: String) {
        SHOW_BLIND_COUNT("showBlindCount"),
        BLIND_COUNT_CODE("blindCountCode")
    }

    var showBlindCount: Boolean
        get() {
            return pref.getBoolean(Key.SHOW_BLIND_COUNT.value, false)
        }
        set(value) {
            saveBoolean(Key.SHOW_BLIND_COUNT.value, value)
        }

    var blindCountCode: String?
        get() {
            return pref.getString(Key.BLIND_COUNT_CODE.value, null)
        }
        set(value) {
            // A null code is not saved, so an earlier code survives the assignment.
            saveString(Key.BLIND_COUNT_CODE.value, value)
        }

    companion object : SingletonHolder<DebuggingPreferences, Context>(::DebuggingPreferences)

}
