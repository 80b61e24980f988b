/*
 * Mirrors each message to logcat and appends it to numbered text files in the app's log folder,
 * and deletes log files older than a retention period. Writing and cleaning both look only at
 * files with the "txt" extension in the folder from StringUtils.logPath, and both just log "No
 * Logs Path" when that path is null. The companion extends SingletonHolder with the private
 * constructor, so callers obtain the instance through it with a Context. cleanLogs also needs
 * DashboardFragment.profile to be set and reads the retention hours from its app settings.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.screens.main.dashboard.DashboardFragment
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.TimeUnit

class Logger private constructor(private val context: Context) {

    private val TAG = javaClass.name
    private val MAX_BTYES = 1024 * 1024

    /**
     * Synchronized so that two callers cannot pick the same latest file and interleave their
     * appends.
     */
    @Synchronized operator fun invoke(tag: String, message: String) {
        Log.d(tag, message)
        val logsPath = StringUtils.logPath(context)
        if (logsPath != null) {
            var index = 0
            val latestFile = File(logsPath).listFiles()
                                    ?.filter { it.extension == "txt" }
                                    ?.maxByOrNull { it.lastModified() }
            index = if (latestFile != null) {
                // The number is built from every digit in the name, so "logs_12.txt" gives 12, and
                // a full file with that name leads to "logs_13.txt".
                val nameNumber = latestFile.name.filter { it.isDigit() }
                nameNumber.toIntOrNull() ?: 0
            } else 0
            // Start the next numbered log file when there is none yet or the latest one is full
            val logFile = if (latestFile != null && latestFile.length() <= MAX_BTYES) latestFile else File(context.getString(R.string.str_slash_str).format(logsPath,
                "logs_" + (index+1) + ".txt"))
            try {
                // The writer opens in append mode, and each call writes and closes one dated "tag:
                // message" line.
                val buff = BufferedWriter(FileWriter(logFile, true))
                buff.append(context.getString(R.string.str_colon_str_comma_str).format(DateUtils.getDate(
                    context.getString(R.string.default_date_pattern)
                ), tag, message))
                buff.newLine()
                buff.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "No Logs Path")
        }
    }

    fun cleanLogs() {
        val logsPath = StringUtils.logPath(context)
        if (logsPath != null) {
            val profile = DashboardFragment.profile
            if (profile != null) {
                val logsFolder = File(logsPath)
                // The current time is formatted with the default pattern and parsed back, so its
                // precision is that of the pattern; the 0 fallback makes every age negative, so
                // nothing is deleted.
                val now = DateUtils.changeToMilliseconds(
                    DateUtils.getDate(context.getString(R.string.default_date_pattern)),
                    context.getString(R.string.default_date_pattern)
                )?.toLong() ?: 0L
                // Hours a log is kept; 24 unless the profile's settings give a valid value
                val retentionHours = profile.appSettings?.items?.find { item ->
                        item.attribute == AppSettings.CACHE_DATA_VALIDITY.value
                    }?.value.let {
                    // The setting value is base64-decoded and then parsed as a JSON integer; a
                    // parse failure yields null and falls through to 24, while a decoded "48"
                    // keeps files for 48 hours.
                    StringUtils.base64DecodeString(
                        it
                    )
                }?.let {
                    try {
                        Gson().fromJson(it, Int::class.javaObjectType)
                    } catch (e: Exception) {
                        null
                    }
                } ?: 24
                val filesToDelete = logsFolder.listFiles()
                    ?.filter { it.extension == "txt" && now - it.lastModified() > TimeUnit.HOURS.toMillis(
                    retentionHours.toLong()
                ) }
                if (filesToDelete != null) {
                    Log.d(TAG, "Number of Logs to delete: ${filesToDelete.size}")
                    filesToDelete.forEach {
                        if(it.exists()) {
                            it.delete()
                        }
                    }
                }
            } else {
                Log.d(TAG, "No Profile")
            }
        } else {
            Log.d(TAG, "No Logs Path")
        }
    }

    companion object: SingletonHolder<Logger, Context>(::Logger)
}
