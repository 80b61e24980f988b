/*
 * Tests the route screen of route 1001. Stop windows are edited on the server with eta, then the
 * screen is opened or refreshed, and each row's texts are read through stopRow. The test checks
 * stop names and labels, late, too early and on time states, order-type totals and the grid
 * toggle. It also checks that entering a stop's radius is announced by speech exactly once.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import com.google.gson.JsonNull
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit.MINUTES
import java.time.temporal.ChronoUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J15RouteTest : AppTest() {
    /**
     * Changes one stop's ETA window on the server; the app shows it only after its next fetch.
     */
    private fun eta(stop: Int, from: Instant, to: Instant) = editTenant("NLAB") { t ->
        t.item("routes", 1001).item("stops", stop).etaWindow(from, to)
    }

    @Test
    fun routeScreenShowsTotalsStopsAndEtaColours() {
        val start = Instant.now().truncatedTo(SECONDS)
        eta(10, start.minus(90, MINUTES), start.minus(60, MINUTES))  // the start point's window has passed
        val main = logInLaboratory()
        openRoute(main)
        assertEquals(listOf("North Lab Courier Depot", "Northside Animal Clinic", "Lakeview Veterinary Hospital", "LH-SOUTH-01"),
            (0..3).map { stopRow(main, it)[0] })
        // The late time shown is the window's end as local time; take(5) keeps HH:mm and drops any
        // seconds from LocalTime's text.
        assertTrue(stopRow(main, 0).containsAll(listOf("ROUTE START", "LATE:", "${start.minus(60, MINUTES).atZone(ZoneId.systemDefault()).toLocalTime()}".take(5))))
        assertTrue(stopRow(main, 1).containsAll(listOf("PICKUP", ": (3)", "REGULAR")))
        // stopButtons lists the button labels of a stop, here the pickup clinic's.
        assertEquals(listOf("Direction", "Arrive"), stopButtons(main, 1).texts())

        // Dispatch moves two stops' windows: the refresh menu shows the one open now, the ETA loop turns the other on time as its window opens.
        val now = Instant.now().truncatedTo(SECONDS)
        eta(11, now.minus(10, MINUTES), now.plus(50, MINUTES))
        // This window opens 8 s after now, so it is too early at refresh and must turn on time
        // during the later wait.
        eta(12, now.plus(8, SECONDS), now.plus(60, MINUTES))
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        waitUntil("refreshed") { stopRow(main, 1).containsAll(listOf("ON TIME:", "${now.plus(50, MINUTES).atZone(ZoneId.systemDefault()).toLocalTime()}".take(5))) }
        assertTrue(stopRow(main, 2).contains("TOO EARLY:"))
        // The 30 s limit leaves room beyond the 8 s until the window opens.
        waitTicking("window opened", 30_000) { stopRow(main, 2).contains("ON TIME:") }

        // The order-type totals count the orders still to do; the button toggles the row into a grid.
        assertEquals(listOf("Regular", "2", "Call in", "1", "Call back", "0", "Handoff", "1", "Show\nall"), main.findViewById<View>(R.id.routeOrderTypeTab).texts())
        main.click(R.id.orderTypeBtn)
        assertEquals("Show\nless", main.text(R.id.orderTypeBtn))

        // Driving into the clinic's radius, the ETA loop announces the stop once.
        gps(39.9978, -83.0071)
        val arriving = "Arriving for Pickup at Northside Animal Clinic, 2,2,0, Elm St" // every digit spoken apart
        waitTicking("arrival announced") { spoken(main).contains(arriving) }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6)) // three more rounds of the loop
        // One announcement after those extra rounds shows that the loop does not repeat a stop it
        // already spoke.
        assertEquals(1, spoken(main).count { it == arriving })
    }

    @Test
    fun orderTypeWithoutBackgroundColourKeepsItsLabel() {
        // The REGULAR type's color is set to a JSON null on the server.
        server.backend.edit { s -> s.getAsJsonArray("orderTypes").map { it.asJsonObject }.first { it.get("code").asString == "REGULAR" }.add("color", JsonNull.INSTANCE) }
        val main = logInLaboratory()
        openRoute(main)
        // The row still shows the type label when the type has no colour.
        assertTrue(stopRow(main, 1).contains("REGULAR"))
    }
}
