/*
 * Keeps one ServerAccess value as a JSON string, made with Gson, in a preferences store named
 * "ServerPreference", with one shared instance built from a Context through SingletonHolder. Each
 * read parses the stored JSON into a new object, and each write turns the value into JSON and
 * saves it.
 */
package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.models.enum_.ServerAccess
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder

class ServerPreferences private constructor(context: Context) :
    BasePreferences(context, "ServerPreference") {

    var data: ServerAccess?
        get() {
            val json = pref.getString(Key.DATA.value, null)
            return if (json != null) {
                Gson().fromJson(json, ServerAccess::class.java)
            } else null
        }
        set(value) {
            // Assigning null is ignored, so whatever was saved before stays in place and this
            // property cannot clear it.
            if (value != null) {
                val json = Gson().toJson(value)
                saveString(Key.DATA.value, json)
            }
        }

    enum class Key(val value: String) {
        DATA("data")
    }

    companion object : SingletonHolder<ServerPreferences, Context>(::ServerPreferences)
}
