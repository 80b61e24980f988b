/*
 * Gives each subclass its own private SharedPreferences file, named by the name argument, and
 * supplies typed save helpers. Each helper opens an editor, puts one value and calls apply, which
 * updates memory at once and writes to disk in the background.
 */
package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import android.content.SharedPreferences

open class BasePreferences protected constructor(context: Context, protected val name: String) {

    protected val pref: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    protected fun saveBoolean(key: String, value: Boolean) {
        with (pref.edit()) {
            putBoolean(key, value)
            apply()
        }
    }

    /**
     * A null value is ignored, so the previous value stays; saveLong, saveFloat and saveInt follow
     * the same rule.
     */
    protected fun saveString(key: String, value: String?) {
        if (value != null) {
            with (pref.edit()) {
                putString(key, value)
                apply()
            }
        }
    }

    /**
     * Unlike saveString, this passes null to putString, which removes the key.
     */
    protected fun saveNullString(key: String, value: String?) {
        with (pref.edit()) {
            putString(key, value)
            apply()
        }
    }

    protected fun saveLong(key: String, value: Long?) {
        if (value != null) {
            with (pref.edit()) {
                putLong(key, value)
                apply()
            }
        }
    }

    protected fun saveFloat(key: String, value: Float?) {
        if (value != null) {
            with (pref.edit()) {
                putFloat(key, value)
                apply()
            }
        }
    }

    protected fun saveInt(key: String, value: Int?) {
        if (value != null) {
            with (pref.edit()) {
                putInt(key, value)
                apply()
            }
        }
    }

    /**
     * Removes every key in this file only; other preference files are untouched.
     */
    fun clear() {
        with (pref.edit()) {
            clear()
            apply()
        }
    }

}
