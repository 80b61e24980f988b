/*
 * Tests starting a route whose load date is tomorrow. The FRESH tenant has no checklist, so
 * arriving at the start point starts the route directly. Declining the future-date question leaves
 * the route unstarted. Confirming it sends the arrival, the start time with the driver's position,
 * and an open timesheet. Locally it sets a departure on the route and clocks the profile in.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.DialogInterface
import com.google.gson.JsonArray
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class J16StartRouteTest : AppTest() {
    @Test
    fun arrivingAtTheStartPointStartsTomorrowsRouteAfterConfirming() {
        editTenant("FRESH") { t ->
            t.add("checklist", JsonArray())  // a tenant without a vehicle checklist
            // Moving loadDate one day ahead is what triggers the future-date question.
            t.item("routes", 2001).addProperty("loadDate", Instant.now().plus(1, DAYS).toString())
        }
        val main = logInStandard()
        openRoute(main, app.getString(R.string.delivery))
        assertTrue(stopRow(main, 0).contains("ROUTE START"))
        // The GPS fix sits at the start point, and its coordinates come back in the start-time
        // record.
        gps(39.7817, -104.9566)
        val future = "The load date of this route is in the future. Please confirm that you want to start it."
        tapStop(main, 0, R.id.routeArriveBtn)
        assertEquals(future, dialogMessage())
        // The negative button cancels, so the start point is still there and the same question
        // appears on the next tap.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        tapStop(main, 0, R.id.routeArriveBtn)
        assertEquals(future, dialogMessage())
        clickDialog()
        waitUntil("route started") { !stopRow(main, 0).contains("ROUTE START") }

        // Every arrival goes to destination 40, the start point, so only that stop was arrived at.
        assertTrue(records("arrivals").isNotEmpty() && records("arrivals").all { it.get("destinationId").asInt == 40 })
        val start = records("startTimes").single()
        // The start-time record names route 2001 and vehicle 301, the vehicle the standard driver
        // holds.
        assertEquals(listOf(2001, 301), listOf(start.get("routeId").asInt, start.get("vehicleId").asInt))
        assertEquals(listOf(39.7817, -104.9566), listOf(start.get("latitude").asDouble, start.get("longitude").asDouble))
        // The route start opens a timesheet and leaves it open: logoutTime stays a JSON null.
        assertTrue(records("timeSheets").single().get("logoutTime").isJsonNull)
        assertTrue(db { selectRouteRaw()!!.departure } != null)
        assertTrue(db { selectProfileEnt().isClockedIn })
    }
}
