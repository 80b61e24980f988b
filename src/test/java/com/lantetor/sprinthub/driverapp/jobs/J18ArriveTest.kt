/*
 * Drives an arrival at a laboratory stop that is both too early and too far away, so the app must
 * clear two locks in a fixed order: first the ETA warning and validation screens, then the
 * proximity warning and validation screens. Each lock opens only with the code the server holds
 * for that order. editTenant shapes the route before login, and every later check reads server
 * state through serverCodes, records and serverItem to see what the app sent. The closing part
 * arrives at the other clinic, in range, where only the ETA screens come before the stop's first
 * screen.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.widget.EditText
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.support.*
import java.time.Instant
import java.time.temporal.ChronoUnit.MINUTES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class J18ArriveTest : AppTest() {
    /** Types a validation code and submits it. */
    private fun code(main: MainActivity, input: Int, submit: Int, value: String) {
        // Writes into whatever fragment is current, so the caller must already have waited for the
        // validation screen; setText fills the field directly.
        main.currentFragment()!!.requireView().findViewById<EditText>(input).setText(value)
        tap(main, submit)
    }

    @Test
    fun etaAndProximityLocksNeedTheServersCodes() {
        editTenant("NLAB") { t ->  // route under way (the driver checked out), ETA and proximity locks on, both clinics expected in 90 minutes
            t.getAsJsonObject("appSettings").add("ProximityLock", JsonPrimitive(true))
            val r = t.item("routes", 1001)
            // The departure time is set an hour in the past, and stop 10 is marked as already
            // arrived, so the next arrival is at the remaining stops.
            r.addProperty("departure", "${Instant.now().minus(60, MINUTES)}")
            r.item("stops", 10).addProperty("arrived", "${Instant.now()}")
            // Both windows open 90 minutes from now. The warning text is matched by pattern
            // because the exact minute count depends on when the test runs.
            for (stop in listOf(11, 12)) r.item("stops", stop).etaWindow(Instant.now().plus(90, MINUTES), Instant.now().plus(150, MINUTES))
            // Adds an EtaLock setting to stop 11's contact, on top of the tenant-wide
            // ProximityLock switch set above.
            r.item("stops", 11).getAsJsonObject("contact").getAsJsonArray("settings").add(JsonParser.parseString("""{"code":"EtaLock","value":"true"}"""))
        }
        val main = logInLaboratory()
        startDevice(main)
        openRoute(main)
        fix(LAB_DEPOT.second, LAB_DEPOT.third)  // 9.5 km away from the clinic
        tapStop(main, stopIndex(main, LAB_CLINIC2.first), R.id.routeArriveBtn)
        // Arriving without a check-in first asks for one. Accepting it leaves the single time
        // sheet open, with no logoutTime, as asserted below.
        waitUntil("check-in asked") { dialogMessage() == "Please check in before arriving." }
        clickDialog()
        waitScreen(main, "EtaWarningFragment")
        assertTrue(records("timeSheets").single().get("logoutTime").isJsonNull)
        assertTrue(screenTexts(main).any { Regex("You are \\d+ minutes too early for this stop.").matches(it) })
        tap(main, R.id.etaWarningProceed)
        waitScreen(main, "EtaValidationFragment")
        // Server codes are keyed by lock kind and order. The ETA key has a trailing number and the
        // proximity key does not. The app shows the expected code in a toast, which is compared
        // with it.
        val eta = serverCodes().get("eta:4002:3").asString
        assertEquals("Validation code: $eta", toastText())
        assertTrue(screenTexts(main).contains("Order 4002"))
        // A wrong code is tried first so that both the refusal toast and the retry are exercised.
        code(main, R.id.etaValidationInp, R.id.etaValidationSubmit, "WRONG")
        waitUntil("wrong code refused") { toastText() == "Invalid code." }
        code(main, R.id.etaValidationInp, R.id.etaValidationSubmit, eta)

        waitScreen(main, "ProximityWarningFragment")  // Google's map shows only its Play services notice here, so the text comes by voice
        assertTrue(spoken(main).contains("You are too far from this stop. Move closer or ask dispatch for a validation code."))
        tap(main, R.id.proximityWarningProceed)
        waitScreen(main, "ProximityValidationFragment")
        val proximity = serverCodes().get("proximity:4002").asString
        assertEquals("Validation code: $proximity", toastText())
        code(main, R.id.proximityValidationInp, R.id.proximityValidationSubmit, proximity)
        waitScreen(main, "LpLocationFragment")
        // After both codes are accepted the server holds no codes, so each one was used up when it
        // was accepted.
        assertEquals(0, serverCodes().size())

        // The arrival went into the offline queue; the service's sender delivers it.
        waitTicking("arrival sent") { listOf(4002, 4003).all { serverItem("NLAB", "routes", 1001).item("orders", it).get("status").asString == "ARRIVED_PICKUP" } }
        val statuses = records("statusChanges").map { it.getAsJsonArray("items")[0].asJsonObject.get("orderStatusTypeId").asInt }
        // Only the first item of each status-change batch is read. The types must arrive in the
        // order 2, then 3.
        assertEquals(listOf(2, 3), statuses)

        // At the other clinic, in range: after its valid ETA code the stop's first screen opens.
        openRoute(main)
        // No check-in prompt or proximity screens are expected here: only the ETA warning and its
        // code stand before the stop opens.
        arriveAt(main, LAB_CLINIC)
        waitScreen(main, "EtaWarningFragment")
        tap(main, R.id.etaWarningProceed)
        waitScreen(main, "EtaValidationFragment")
        code(main, R.id.etaValidationInp, R.id.etaValidationSubmit, serverCodes().get("eta:4001:3").asString)
        waitScreen(main, "LpClinicFragment")
    }
}
