/*
 * Maps zone display names such as "Pacific Standard Time" to tz database identifiers through one
 * fixed lookup table. The companion's invoke operator lets callers write TimeZoneUtils(name) and
 * get a String back without creating an instance, and the class holds no state. Lookup is an
 * exact, case-sensitive key match, and every miss yields "GMT", so the result is never null. Most
 * targets are region zones; the rest are fixed-offset Etc zones or the combined rule zones
 * EST5EDT, CST6CDT, MST7MDT and PST8PDT.
 */
package com.lantetor.sprinthub.driverapp.utils

/**
 * Serves only as a holder for the companion; an instance has no members of its own.
 */
class TimeZoneUtils {
    /**
     * The companion, and with it the table below, is created on first access and then shared by
     * every later call. The map is read-only and nothing here changes it, so concurrent lookups
     * need no locking.
     */
    companion object {
        /**
         * Returns the mapped id or "GMT". For example, "Tokyo Standard Time" gives "Etc/GMT-9",
         * but "tokyo standard time" or "Tokyo Standard Time " with a trailing space finds no key
         * and gives "GMT". A misspelled name therefore silently becomes UTC without daylight
         * saving instead of failing.
         */
        operator fun invoke(value: String): String {
            // The fallback fires only on a missing key, because no table value is null. No table
            // value equals "GMT" either, so a caller can detect a miss by comparing with "GMT". A
            // genuine "UTC" input gives "Etc/GMT" instead.
            return TZIds.get(value) ?: "GMT"
        }

        /**
         * Several values are fixed-offset Etc zones, and those ignore daylight saving. Their sign
         * is inverted from ISO notation: "Etc/GMT-4" means UTC+4 and "Etc/GMT+3" means UTC-3. For
         * example, "UTC+12" maps to "Etc/GMT-12". "Central America Standard Time" keeps UTC-6 all
         * year, so it maps to "Etc/GMT+6".
         */
        private val TZIds: Map<String, String> =
            mapOf(
                "Afghanistan Standard Time" to "Asia/Kabul",
                "Alaskan Standard Time" to "America/Anchorage",
                "Arab Standard Time" to "Asia/Riyadh",
                "Arabian Standard Time" to "Etc/GMT-4",
                "Arabic Standard Time" to "Asia/Baghdad",
                "Argentina Standard Time" to "America/Buenos_Aires",
                "Atlantic Standard Time" to "America/Halifax",
                "AUS Eastern Standard Time" to "Australia/Sydney",
                "Azerbaijan Standard Time" to "Asia/Baku",
                "Bangladesh Standard Time" to "Asia/Dhaka",
                "Belarus Standard Time" to "Europe/Minsk",
                "Cape Verde Standard Time" to "Etc/GMT+1",
                "Caucasus Standard Time" to "Asia/Yerevan",
                "Central America Standard Time" to "Etc/GMT+6",
                "Central Asia Standard Time" to "Etc/GMT-6",
                "Central Europe Standard Time" to "Europe/Budapest",
                "Central European Standard Time" to "Europe/Warsaw",
                "Central Pacific Standard Time" to "Etc/GMT-11",
                "Central Standard Time" to "CST6CDT",
                "Central Standard Time Mexico" to "America/Mexico_City",
                "China Standard Time" to "Asia/Shanghai",
                "E. Africa Standard Time" to "Etc/GMT-3",
                "E. Europe Standard Time" to "Europe/Chisinau",
                "E. South America Standard Time" to "America/Sao_Paulo",
                "Eastern Standard Time" to "EST5EDT",
                "Egypt Standard Time" to "Africa/Cairo",
                "Fiji Standard Time" to "Pacific/Fiji",
                "FLE Standard Time" to "Europe/Kiev",
                "Georgian Standard Time" to "Asia/Tbilisi",
                "GMT Standard Time" to "Europe/London",
                "Greenland Standard Time" to "America/Godthab",
                "Greenwich Standard Time" to "Atlantic/Reykjavik",
                "GTB Standard Time" to "Europe/Bucharest",
                "Hawaiian Standard Time" to "Etc/GMT+10",
                "India Standard Time" to "Asia/Calcutta",
                "Iran Standard Time" to "Asia/Tehran",
                "Israel Standard Time" to "Asia/Jerusalem",
                "Jordan Standard Time" to "Asia/Amman",
                "Korea Standard Time" to "Asia/Seoul",
                "Mauritius Standard Time" to "Indian/Mauritius",
                "Middle East Standard Time" to "Asia/Beirut",
                "Montevideo Standard Time" to "America/Montevideo",
                "Morocco Standard Time" to "Africa/Casablanca",
                "Mountain Standard Time" to "MST7MDT",
                "Myanmar Standard Time" to "Asia/Rangoon",
                "Namibia Standard Time" to "Africa/Windhoek",
                "Nepal Standard Time" to "Asia/Katmandu",
                "New Zealand Standard Time" to "Pacific/Auckland",
                "Pacific SA Standard Time" to "America/Santiago",
                "Pacific Standard Time" to "PST8PDT",
                "Pakistan Standard Time" to "Asia/Karachi",
                "Paraguay Standard Time" to "America/Asuncion",
                "Romance Standard Time" to "Europe/Paris",
                "Russian Standard Time" to "Europe/Moscow",
                "SA Eastern Standard Time" to "Etc/GMT+3",
                "SA Pacific Standard Time" to "Etc/GMT+5",
                "SA Western Standard Time" to "Etc/GMT+4",
                "Samoa Standard Time" to "Pacific/Apia",
                "SE Asia Standard Time" to "Etc/GMT-7",
                "Singapore Standard Time" to "Etc/GMT-8",
                "South Africa Standard Time" to "Etc/GMT-2",
                "Sri Lanka Standard Time" to "Asia/Colombo",
                "Syria Standard Time" to "Asia/Damascus",
                "Taipei Standard Time" to "Asia/Taipei",
                "Tokyo Standard Time" to "Etc/GMT-9",
                "Tonga Standard Time" to "Pacific/Tongatapu",
                "Turkey Standard Time" to "Europe/Istanbul",
                "Ulaanbaatar Standard Time" to "Asia/Ulaanbaatar",
                "UTC" to "Etc/GMT",
                "UTC+12" to "Etc/GMT-12",
                "UTC-02" to "Etc/GMT+2",
                "UTC-11" to "Etc/GMT+11",
                "Venezuela Standard Time" to "America/Caracas",
                "W. Central Africa Standard Time" to "Etc/GMT-1",
                "W. Europe Standard Time" to "Europe/Berlin",
                "West Asia Standard Time" to "Etc/GMT-5",
                "West Pacific Standard Time" to "Etc/GMT-10"
            )
    }
}
