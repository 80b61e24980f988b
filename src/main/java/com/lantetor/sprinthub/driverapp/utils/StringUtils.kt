/*
 * Static helpers for display text: joining strings with separators, building app-specific external
 * storage paths, slicing fixed positions out of date-time strings, decoding Base64, and formatting
 * a seconds count as seconds, minutes or hours with localized units.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context
import android.util.Base64
import com.lantetor.sprinthub.driverapp.R
import java.util.concurrent.TimeUnit

class StringUtils {
    companion object {
        const val TAG = "StringFun"

        /**
         * Puts value between items and last before the final item; for example, ["a","b","c"] with
         * ", " and " and " gives "a, b and c". A single item is returned alone, and an empty list
         * gives empty when it is set, otherwise "".
         */
        fun separator(list: List<String>, value: String, last: String? = null, empty: String? = null): String {
            var str = ""
            if (list.isEmpty() && empty != null) {
                str = empty
            } else {
                list.forEachIndexed { index, val_ ->
                    if (list.size != 1 && index != 0) {
                        if (list.lastIndex == index && last != null) str += last else str += value
                    }
                    str += val_
                }
            }
            return str
        }

        fun imagePath(context: Context?): String? {
            var path: String? = null
            context?.let {
                // A null context, or getExternalFilesDir returning null when external storage is
                // unavailable, yields null.
                path = context.getExternalFilesDir(context.getString(R.string.str_images))?.absolutePath
            }
            return path
        }

        fun logPath(context: Context?): String? {
            var path: String? = null
            context?.let {
                path = context.getExternalFilesDir(context.getString(R.string.str_logs))?.absolutePath
            }
            return path
        }

        fun requestPath(context: Context?): String? {
            var path: String? = null
            context?.let {
                path = context.getExternalFilesDir("requests.txt")?.absolutePath
            }
            return path
        }

        /**
         * Takes the first ten characters, so "2020-01-02T10:30:00" gives "2020-01-02"; shorter
         * input throws.
         */
        fun getYearMonthDay(value: String): String {
            val value = value.substring(0, 10) //Year/Month/Day
            return value
        }

        fun getHhMm(value: String): String {
            // Takes characters 11 through 15. For "2020-01-02T10:30:00" this gives "10:30";
            // input under 16 characters throws.
            val value = value.substring(11, 16) //Hours:Minutes
            return value
        }

        fun base64DecodeString(value: String?): String? {
            return value?.let {
                // Invalid Base64 throws IllegalArgumentException; null input returns null without
                // decoding.
                val data = Base64.decode(it, Base64.DEFAULT)
                String(data, Charsets.UTF_8)
            }
        }

        /**
         * Up to 60 seconds shows seconds, so 60 gives 60 seconds. Up to 6000 shows whole minutes
         * rounded down, so 150 gives 2 minutes. Above that it shows hours plus leftover minutes.
         * The singular unit text is used for counts of 1 or less.
         */
        fun remainingTime(seconds: Long, context: Context): String {
            var totalSecs = seconds
            val minsSize = 60
            return if (totalSecs <= minsSize) {
                val txt = if (totalSecs > 1) context.getString(R.string.seconds_short) else context.getString(R.string.second_short)
                String.format(context.getString(R.string.int_string), totalSecs, txt)
            } else if (totalSecs <= 6000) {
                totalSecs = TimeUnit.SECONDS.toMinutes(totalSecs)
                val txt = if (totalSecs > 1) context.getString(R.string.minutes_short) else context.getString(R.string.minute_short)
                String.format(context.getString(R.string.int_string), totalSecs, txt)
            } else { //Show hours, plus minutes when at least one is left
                var hours = TimeUnit.SECONDS.toHours(totalSecs)
                val txtHours = if (hours > 1) context.getString(R.string.hours_short) else context.getString(R.string.hour_short)

                // Keeps only the seconds past whole hours: 7325 gives 2 hours and 125 seconds, so
                // 2 minutes are added, while 7210 leaves 10 seconds and shows hours only.
                totalSecs -= TimeUnit.HOURS.toSeconds(hours)
                if (totalSecs >= minsSize) {
                    val minutes = TimeUnit.SECONDS.toMinutes(totalSecs)
                    val converted = if (minutes > 1) context.getString(R.string.minutes_short) else context.getString(R.string.minute_short)
                    String.format(context.getString(R.string.int_string_int_string), hours, txtHours, minutes, converted)
                } else {
                    String.format(context.getString(R.string.int_string), hours, txtHours)
                }
            }
        }
    }
}
