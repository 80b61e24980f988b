/*
 * Static helpers that report device and app identity and open system or store screens. Device id,
 * OS version and model come from Android's Settings and Build values, with the strings formatted
 * by app resources. The app name, OS name and version values are fixed constants. The launcher
 * methods start activities from the given Context, each with a different way of handling failure.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.lantetor.sprinthub.driverapp.R
import java.util.Locale

class MobileUtils {

    companion object {

        @SuppressLint("HardwareIds")
        fun getDeviceId(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        fun getDeviceOsVersion(context: Context): String {
            val fields = Build.VERSION_CODES::class.java.fields
            // Takes the reflected VERSION_CODES field at the index equal to SDK_INT and pairs its
            // name with the release string.
            return context.getString(R.string.str_brace_str).format(fields[Build.VERSION.SDK_INT].name, Build.VERSION.RELEASE)
        }

        val deviceOsName: String get() {
            return "ANDROID"
        }

        val deviceAppVersion: Int get() {
            return 239
        }

        /**
         * The label's last part matches the 239 returned by deviceAppVersion.
         */
        fun getDeviceAppVersionLabel(): String {
            return "v3.1.239"
        }

        val appCode: String get() {
            return "SprintHub"
        }

        fun getDeviceModel(context: Context): String {
            return context.getString(R.string.str_brace_str).format(Build.MANUFACTURER.capitalize(), Build.MODEL)
        }

        fun applicationSettings(context: Context) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // The "package:" URI with this app's package name opens the system details page of
            // this app.
            val uri = Uri.fromParts("package", context.packageName, null)
            intent.data = uri
            context.startActivity(intent)
        }

        fun networkOperatorSettings(context: Context) {
            try {
                context.startActivity(Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun openAppStore(context: Context) {
            val appPackageName = context.packageName
            // Tries the store-app link first and falls back to the web-link resource only when no
            // activity handles it.
            try {
                context.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(context.getString(R.string.app_link_local_store).format(appPackageName))))
            } catch (anfe: ActivityNotFoundException) {
                context.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(context.getString(R.string.app_link_google_store).format(appPackageName))))
            }
        }

        val language: String get() {
            // Keeps at most the first two subtags, so "en-US" stays "en-US" and "zh-Hant-TW"
            // becomes "zh-Hant".
            val localLang =
                    Locale.getDefault().toLanguageTag().split("-").take(2).joinToString("-")
            return localLang
        }
    }
}
