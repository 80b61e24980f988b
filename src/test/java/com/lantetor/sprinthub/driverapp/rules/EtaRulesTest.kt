/*
 * Checks the app's time and distance rules against seeded tenant data. ETA windows set relative to
 * now must give each stop its list indicator and the same before-start and after-end answers that
 * the ETA lock uses. Minutes to an ETA must come out right when the device zone and the route zone
 * differ. Formulas distances must match the stop radius in metres and the depot distance in miles.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.google.gson.JsonNull
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Formulas
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit.MINUTES
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ETA window the route list colours by and the ETA lock checks, and the stop radius of arrival and announcements. */
class EtaRulesTest : AppTest() {
    @Test
    fun windowMakesStopsTooEarlyOnTimeOrLateForTheListAndTheLock() {
        val now = Instant.now()
        editTenant("NLAB") { t ->
            val stops = t.item("routes", 1001)
            fun eta(id: Int, from: Long, to: Long) = stops.item("stops", id).etaWindow(now.plus(from, MINUTES), now.plus(to, MINUTES))
            // Stop 11 spans now, so it is on time; stop 12 starts 5 minutes ahead, so it is too
            // early; stop 13 ended 5 minutes ago, so it is late.
            eta(11, -10, 50); eta(12, 5, 65); eta(13, -65, -5)
            // With no etaEnd, stop 10 gets no indicator, and drop(1) below leaves it out of the
            // lock checks.
            stops.item("stops", 10).add("etaEnd", JsonNull.INSTANCE)
        }
        session("lab.driver", "LabDriver#1")
        val route = fetchRoute().withIndicator(app)
        assertEquals(listOf(null, "on time", "too early", "late"), route.destinations.map { it.etaIndicator })
        val (onTime, early, late) = route.destinations.drop(1)
        // Neither check firing is what lets the lock pass the on-time stop.
        assertEquals(listOf(false, false), listOf(DateUtils.isNowBeforeDate(onTime.etaStart!!, app), DateUtils.isNowAfterDate(onTime.etaEnd!!, app)))
        assertTrue(DateUtils.isNowBeforeDate(early.etaStart!!, app))
        assertTrue(DateUtils.isNowAfterDate(late.etaEnd!!, app))
    }

    @Test
    fun minutesToAnEtaCountInTheRouteZoneWhateverTheDeviceZone() {
        session("lab.driver", "LabDriver#1")
        RouteFragment.route = fetchRoute().apply { mobileTimezone = "Asia/Tokyo" }
        val device = TimeZone.getDefault()
        // A device in UTC and a route in Tokyo differ by nine hours, so a count made in the wrong
        // zone lands far outside the one-minute tolerance.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val pattern = app.getString(R.string.default_date_pattern_na_sss)
            val inAnHour = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(System.currentTimeMillis() + 3_600_000))
            assertEquals(60.0, DateUtils.getTimeDifferenceFromToday(inAnHour, pattern, app).toDouble(), 1.0)
        } finally {
            // The default zone is JVM-wide, so it is restored even when the assertion fails.
            TimeZone.setDefault(device)
        }
    }

    @Test
    fun stopRadiusIsMaxDistanceInMetres() {
        val clinic = Geocode(39.9975, -83.0071)  // maxDistance 200
        // 190 metres north stays inside the 200-metre radius and 210 metres falls outside, so the
        // boundary is metres, not another unit.
        assertTrue(Formulas.distance(Geocode(39.9975 + north(190.0), -83.0071), clinic) <= 200)
        assertTrue(Formulas.distance(Geocode(39.9975 + north(210.0), -83.0071), clinic) > 200)
        // A degree of longitude shrinks by the cosine of the latitude, so this offset is 210
        // metres east; at this latitude it is about 1.3 times as many degrees as the northward
        // one.
        assertTrue(Formulas.distance(Geocode(39.9975, -83.0071 + north(210.0) / Math.cos(Math.toRadians(39.9975))), clinic) > 200)
        assertEquals(4.09f, Formulas.distanceInMiles(Geocode(40.0012, -82.9301), clinic), 0.01f)  // the depot, as the validation screen tells it
    }
}
