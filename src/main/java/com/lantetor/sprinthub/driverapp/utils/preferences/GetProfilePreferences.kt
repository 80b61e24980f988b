/*
 * Stores a millisecond timestamp and an auto log-off delay in minutes (default 60) in the
 * "GetProfilePreferences" file; needRefresh compares the timestamp with the current time.
 */
package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder

class GetProfilePreferences private constructor(context: Context): BasePreferences(context, "GetProfilePreferences") {

    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    private val refreshPeriodMillis = 5 * 60 * 1000

    enum class Key(val value: String) {
        TIME_MILLIS("timeMillis"),
        AUTO_LOG_OFF_DELAY_MIN("autoLogOffDelayMin")
    }

    var getProfileTimeMillis: Long?
        get() {
            return pref.getLong(Key.TIME_MILLIS.value, 0)
        }
        set(value) {
            saveLong(Key.TIME_MILLIS.value, value)
        }

    var autoLogOffDelayMin: Int
        get() {
            return pref.getInt(Key.AUTO_LOG_OFF_DELAY_MIN.value, 60)
        }
        set(value) {
            saveInt(Key.AUTO_LOG_OFF_DELAY_MIN.value, value)
        }

    fun needRefresh(): Boolean {
        // Example: a stored 1,000,000 with a current time of 1,200,000 gives 200,000 < 300,000, so
        // false. With nothing stored the getter returns 0, so any current time of at least 300,000
        // ms gives true.
        return getProfileTimeMillis?.let { (System.currentTimeMillis() - it) >= refreshPeriodMillis } ?: false
    }

    companion object : SingletonHolder<GetProfilePreferences, Context>(::GetProfilePreferences)

}
