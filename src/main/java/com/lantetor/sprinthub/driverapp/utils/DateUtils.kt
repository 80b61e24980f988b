/*
 * Formats, converts and compares date strings and epoch milliseconds for the app, using
 * SimpleDateFormat with patterns and zone ids taken mostly from string resources. Every helper
 * sits in the companion object and builds its own formatters, so no formatter is shared between
 * calls. The comparison helpers chain the others: isNowBeforeDate and isNowAfterDate pass through
 * convert and then changeToMilliseconds, and toWords falls back to formatChange.
 * getTimeDifferenceFromToday also reads the time zone of the route held in RouteFragment.route.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class DateUtils {

    companion object {

        /**
         * Formats the current instant with the default_date_pattern and default_timezone
         * resources.
         */
        fun currentUtc(context: Context): String {
            return getDate(
                datePattern = context.getString(com.lantetor.sprinthub.driverapp.R.string.default_date_pattern),
                dateTimeZone = context.getString(com.lantetor.sprinthub.driverapp.R.string.default_timezone)
            )
        }

        fun getDate(datePattern: String, dateTimeZone: String? = null): String {
            val today = Date()
            val dateFormat = SimpleDateFormat(datePattern, Locale.getDefault())

            // If it is a custom time zone, set it. Otherwise, get it from your phone
            val timeZone = dateTimeZone?.let {
                TimeZone.getTimeZone(it)
            } ?: TimeZone.getDefault()
            dateFormat.timeZone = timeZone

            return dateFormat.format(today)
        }

        /**
         * Formats the given epoch millis, or the current time when currentDate is null, in the
         * named zone or else the device zone.
         */
        fun getDateStamp(
            currentDate: Long? = null,
            datePattern: String,
            dateTimeZone: String? = null
        ): String {
            val today = currentDate ?: System.currentTimeMillis()
            val dateFormat = SimpleDateFormat(datePattern, Locale.getDefault())

            // If it is a custom time zone, set it. Otherwise, get it from your phone
            val timeZone = dateTimeZone?.let {
                TimeZone.getTimeZone(it)
            } ?: TimeZone.getDefault()
            dateFormat.timeZone = timeZone

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = today

            return dateFormat.format(calendar.time)
        }

        /**
         * Returns null when the text can't be parsed. With no oldPattern, only the first 19
         * characters are parsed with the default_date_pattern_na_z_sss resource, and a value
         * shorter than 19 characters throws. Parsing uses oldTimezone, or the device zone if that
         * is null. Output uses newPattern, or the parse pattern if that is null, in newTimeZone or
         * the device zone.
         */
        fun convert(
            context: Context,
            value: String,
            oldPattern: String? = null,
            oldTimezone: String? = null,
            newPattern: String? = null,
            newTimeZone: String? = null
        ): String? {

            val pattern: String?
            val text: String?
            if (oldPattern == null) {
                pattern = context.getString(com.lantetor.sprinthub.driverapp.R.string.default_date_pattern_na_z_sss)
                text = value.substring(0, 19)
            } else {
                pattern = oldPattern
                text = value
            }

            val formatter = SimpleDateFormat(pattern)
            oldTimezone?.let {
                formatter.timeZone = TimeZone.getTimeZone(it)
            }

            val convertedDate: Date? = try {
                formatter.parse(text)
            } catch (e: ParseException) {
                null
            }

            return convertedDate?.let {
                val formatter = SimpleDateFormat(newPattern ?: pattern)
                newTimeZone?.let { ntz ->
                    formatter.timeZone = TimeZone.getTimeZone(ntz)
                }
                formatter.format(it)
            }
        }


        /**
         * The current wall-clock time in the target zone is written with the locale's default
         * pattern and read back as if it were in the device zone. The result is now, shifted by
         * the gap between the two zones. For example, with the device on UTC and a target zone of
         * UTC+2, the result is about two hours ahead. If parsing fails, or timeZoneId is null,
         * plain now is returned.
         */
        fun currentMillis(timeZoneId: String? = null): Long {

            // From milliseconds
            val now = System.currentTimeMillis()
            var millis: Long = now

            timeZoneId?.let {
                // Get its date format
                val formatter = SimpleDateFormat()
                formatter.timeZone = TimeZone.getTimeZone(it)

                // To date format
                val correctDate = formatter.format(Date(now))

                // To milliseconds
                millis = try {
                    SimpleDateFormat().parse(correctDate)?.time
                } catch (e: ParseException) {
                    null
                } ?: now
            }

            return millis
        }

        /**
         * When oldPattern is null, the same first-19-character rule as convert applies. Unlike
         * convert, a ParseException here is not caught and reaches the caller.
         */
        fun formatChange(
            value: String,
            context: Context,
            isGMT: Boolean = true,
            oldPattern: String? = null,
            newPattern: String? = null
        ): String? {

            val pattern: String?
            val text: String?

            if (oldPattern == null) {
                pattern = context.getString(com.lantetor.sprinthub.driverapp.R.string.default_date_pattern_na_z_sss)
                text = value.substring(0, 19)
            } else {
                pattern = oldPattern
                text = value
            }

            val generalFormatter = SimpleDateFormat(pattern, Locale.ENGLISH)
            // isGMT picks the zone named by the default_timezone resource for reading the text,
            // otherwise the device zone.
            generalFormatter.timeZone =
                if (isGMT) TimeZone.getTimeZone(context.getString(com.lantetor.sprinthub.driverapp.R.string.default_timezone)) else TimeZone.getDefault()
            val date = generalFormatter.parse(text)
            // After this switch, formatting and parsing again both run in the device zone, so the
            // round trip gives back the same instant. The final output is therefore that instant
            // shown in device-zone wall-clock time.
            generalFormatter.timeZone = TimeZone.getDefault()

            return date?.let {
                generalFormatter.parse(generalFormatter.format(it))?.let {
                    SimpleDateFormat(newPattern ?: pattern).format(it)
                }

            }
        }

        fun isToday(milliseconds: Long): Boolean {
            return android.text.format.DateUtils.isToday(milliseconds)
        }

        /**
         * The string is parsed with the Date(String) constructor rather than a pattern.
         */
        fun isToday(date: String): Boolean {
            return android.text.format.DateUtils.isToday(Date(date).time)
        }

        fun isTomorrow(date: String): Boolean {
            // Moves the date back one day, so a date in tomorrow's calendar day lands on today.
            return android.text.format.DateUtils.isToday(Date(date).time - 24 * 60 * 60 * 1000)
        }

        fun isYesterday(date: String): Boolean {
            return android.text.format.DateUtils.isToday(Date(date).time + 24 * 60 * 60 * 1000)
        }

        /**
         * Returns null when the text doesn't match previousPattern. The text is read in the device
         * zone.
         */
        fun changeToMilliseconds(date: String, previousPattern: String): Long? {
            val formatter = SimpleDateFormat(previousPattern)
            val d: Long? = try {
                formatter.parse(date)?.time
            } catch (e: ParseException) {
                null
            }
            return d
        }

        fun toWords(
            date: String,
            context: Context
        ): String {
            // Yesterday is checked first, then today, then tomorrow. Any other date is reformatted
            // from the load_date_y_m_d_pattern to the load_date_word_pattern, and the raw string
            // is returned if that gives null.
            return when {
                isYesterday(date) -> context.getString(com.lantetor.sprinthub.driverapp.R.string.yesterday)
                isToday(date) -> context.getString(com.lantetor.sprinthub.driverapp.R.string.today)
                isTomorrow(date) -> context.getString(com.lantetor.sprinthub.driverapp.R.string.tomorrow)
                else -> formatChange(
                    value = date,
                    context = context,
                    oldPattern = context.getString(com.lantetor.sprinthub.driverapp.R.string.load_date_y_m_d_pattern),
                    newPattern = context.getString(com.lantetor.sprinthub.driverapp.R.string.load_date_word_pattern)
                ) ?: date
            }
        }

        private fun getFormattedDateObject(
            dateString: String,
            callback: (Date, Date) -> Unit
        ) {
            // The current time is written and read back in the device zone. Then the zone is set
            // to GMT before dateString is parsed, so the two Date values are read in different
            // zones. Unparseable results fall back to the current Date.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mma", Locale.getDefault())
            val today = Calendar.getInstance()
            today.timeInMillis = System.currentTimeMillis()
            // Get today's date
            val todayDate =
                dateFormat.parse(dateFormat.format(today.time)) ?: Date()

            dateFormat.timeZone = TimeZone.getTimeZone("GMT")

            val oldDate = dateFormat.parse(dateString) ?: Date()

            callback.invoke(oldDate, todayDate)
        }

        fun isNowBeforeDate(dateString: String, context: Context): Boolean {

            val pattern = context.getString(com.lantetor.sprinthub.driverapp.R.string.default_date_pattern_target)
            // With the same old and new pattern, convert only checks that the string parses, and
            // rewrites it in the device zone.
            val toCompare =
                convert(context = context, value = dateString, oldPattern = pattern, newPattern = pattern)
            val nowMillis = System.currentTimeMillis()
            val dateMillis =
                toCompare?.let {
                    changeToMilliseconds(
                        date = toCompare,
                        previousPattern = pattern
                    )
                } ?: 0L

            // If the string can't be parsed, dateMillis is 0, so this returns false.
            return dateMillis > nowMillis
        }

        fun isNowAfterDate(dateString: String, context: Context): Boolean {

            val pattern = context.getString(com.lantetor.sprinthub.driverapp.R.string.default_date_pattern_target)
            val toCompare =
                convert(context = context, value = dateString, oldPattern = pattern, newPattern = pattern)
            val nowMillis = System.currentTimeMillis()
            val dateMillis =
                toCompare?.let {
                    changeToMilliseconds(
                        date = toCompare,
                        previousPattern = pattern
                    )
                } ?: 0L

            // On unparseable input dateMillis is 0, which is below any current time, so this
            // returns true.
            return dateMillis < nowMillis
        }

        fun getTimeZoneId(): String {
            val tz = TimeZone.getDefault()
            return tz.id
        }

        fun getTimeDifferenceFromToday(
            oldString: String,
            datePattern: String,
            context: Context
        ): Long {
            var oldString = oldString
            try {
                // The zone id comes from the route currently held by RouteFragment.
                val tz = RouteFragment.route?.mobileTimezone
                val currentTime = Calendar.getInstance().timeInMillis
                // Only strings in the default_date_pattern_na_sss resource pattern are treated as
                // GMT. They are first rewritten as wall-clock time in the route's zone.
                if (datePattern == context.getString(com.lantetor.sprinthub.driverapp.R.string.default_date_pattern_na_sss)) {
                    val formatter =
                        SimpleDateFormat(datePattern, Locale.US)
                    formatter.timeZone = TimeZone.getTimeZone("GMT")
                    val oldDate = formatter.parse(oldString)
                    formatter.timeZone = TimeZone.getTimeZone(tz)

                    oldString = formatter.format(oldDate)
                }

                if (oldString.contains(".")) {
                    // Every dot is stripped before the text is parsed against datePattern.
                    oldString = oldString.replace(".", "")
                }
                val format =
                    SimpleDateFormat(datePattern, Locale.US)
                format.timeZone = TimeZone.getTimeZone(tz)

                // Now is written in the route's zone, as the old time is, so both compare in one zone.
                val today: String = format.format(Date())

                val oldDate: java.util.Date = format.parse(oldString)

                val oldTime: Long = oldDate.time

                // Both strings are turned into millis in the device zone, so the difference is
                // between the two route-zone wall-clock readings. For example, an old time of
                // 14:30 against a current 14:00 gives 30 minutes. A past time gives a negative
                // result.
                val todayMillis = changeToMilliseconds(today, datePattern) ?: 0L

                val oldDateMillis =
                    changeToMilliseconds(oldString, datePattern) ?: 0L

                val diff = oldDateMillis - todayMillis
                return TimeUnit.MILLISECONDS.toMinutes(diff)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return 0L
        }
    }
}
