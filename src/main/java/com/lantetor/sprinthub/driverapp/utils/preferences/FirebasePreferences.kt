/*
 * Persists a single token string in the "FirebasePreferences" file. It reads null until saved, and
 * assigning null keeps the existing token because saveString skips null.
 */
package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder

class FirebasePreferences private constructor(context: Context): BasePreferences(context, "FirebasePreferences") {

    enum class Key(val value: String) {
        TOKEN("token")
    }

    var token: String?
        get() {
            return pref.getString(Key.TOKEN.value, null)
        }
        set(value) {
            saveString(Key.TOKEN.value, value)
        }

    companion object : SingletonHolder<FirebasePreferences, Context>(::FirebasePreferences)

}
