/*
 * Stores company details in the "CompanyPreferences" file: a boolean choice flag plus a name, a
 * code, a logo path and three colour values, all kept as strings. Getters read pref directly, and
 * setters go through saveBoolean or saveString from BasePreferences.
 */
package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder

class CompanyPreferences private constructor(context: Context): BasePreferences(context, "CompanyPreferences") {

    enum class Key(val value: String) {
        CHOOSE_COMPANY("chooseCompany"),
        COMPANY_NAME("companyName"),
        COMPANY_CODE("companyCode"),
        LOGO_PATH("logoPath"),
        PRIMARY("primary"),
        PRIMARY_DARK("primaryDark"),
        ACCENT("accent")
    }

    var chooseCompany: Boolean
        get() {
            // Reads false when the key has never been written.
            return pref.getBoolean(Key.CHOOSE_COMPANY.value, false)
        }
        set(value) {
            saveBoolean(Key.CHOOSE_COMPANY.value, value)
        }

    /**
     * Null when never saved; assigning null leaves the stored string in place because saveString
     * skips null, while clear empties the whole file.
     */
    var companyName: String?
        get() {
            return pref.getString(Key.COMPANY_NAME.value, null)
        }
        set(value) {
            saveString(Key.COMPANY_NAME.value, value)
        }

    var companyCode: String?
        get() {
            return pref.getString(Key.COMPANY_CODE.value, null)
        }
        set(value) {
            saveString(Key.COMPANY_CODE.value, value)
        }

    var logoPath: String?
        get() {
            return pref.getString(Key.LOGO_PATH.value, null)
        }
        set(value) {
            saveString(Key.LOGO_PATH.value, value)
        }

    /**
     * primary, primaryDark and accent are kept as raw strings, with no parsing or checking here.
     */
    var primary: String?
        get() {
            return pref.getString(Key.PRIMARY.value, null)
        }
        set(value) {
            saveString(Key.PRIMARY.value, value)
        }

    var primaryDark: String?
        get() {
            return pref.getString(Key.PRIMARY_DARK.value, null)
        }
        set(value) {
            saveString(Key.PRIMARY_DARK.value, value)
        }

    var accent: String?
        get() {
            return pref.getString(Key.ACCENT.value, null)
        }
        set(value) {
            saveString(Key.ACCENT.value, value)
        }

    companion object : SingletonHolder<CompanyPreferences, Context>(::CompanyPreferences)

}
