/*
 * Holds two boolean settings in a preferences store named "SettingsPreferences", with one shared
 * instance supplied by SingletonHolder. Each property reads or writes its key through
 * BasePreferences on every access, with nothing cached here.
 */
package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder

class SettingsPreferences private constructor(context: Context): BasePreferences(context, "SettingsPreferences") {

    var voiceNotificationEnabled: Boolean
        get() = pref.getBoolean(Key.VOICE_NOTIFICATION_ENABLED.value, true)
        set(value) { saveBoolean(Key.VOICE_NOTIFICATION_ENABLED.value, value) }

    /**
     * These strings are the stored key names, so renaming one leaves earlier saved values under
     * the old name, and the getter returns its default of true.
     */
    enum class Key(val value: String) {
        VOICE_NOTIFICATION_ENABLED("voiceNotificationEnabled"),
        PRINTER_ORIENTATION("printerOrientation")
    }

    var printerOrientation: Boolean
        get() = pref.getBoolean(Key.PRINTER_ORIENTATION.value, true)
        set(value) { saveBoolean(Key.PRINTER_ORIENTATION.value, value) }

    companion object : SingletonHolder<SettingsPreferences, Context>(::SettingsPreferences)
}
