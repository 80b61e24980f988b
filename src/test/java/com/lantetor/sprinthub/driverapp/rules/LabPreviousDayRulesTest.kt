/*
 * Moves route 1001's load date and every stop's ETA window back two days on the test server, then
 * starts that route and checks the previous-day prompts at a clinic pickup and at the lab
 * delivery. departOldRoute accepts the past-route confirmation at the depot and passes the
 * checklist, waiting until an arrival is recorded so later arrivals find the route started. Each
 * test chooses which orders are already picked up before login, which decides whether the lab can
 * be entered.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.content.DialogInterface
import com.google.gson.JsonObject
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Duration
import java.time.Instant

/** J31/J33: a stop whose ETA ended 12 h or more ago asks the driver to acknowledge the previous day (either answer goes on). */
class LabPreviousDayRulesTest : AppTest() {
    /** Route 1001 as the server still holds it two days after its load date. */
    private fun routeOfTwoDaysAgo() = editTenant("NLAB") { t ->
        val route = t.item("routes", 1001)
        // Rewrites an ISO instant field in place two days earlier; Instant.parse throws if the
        // field is missing or in another form.
        fun back(o: JsonObject, key: String) = o.addProperty(key, Instant.parse(o.get(key).asString).minus(Duration.ofDays(2)).toString())
        back(route, "loadDate")
        route.getAsJsonArray("stops").forEach { back(it.asJsonObject, "etaStart"); back(it.asJsonObject, "etaEnd") }
    }

    private fun departOldRoute(main: MainActivity) {
        startDevice(main)
        openRoute(main)
        arriveAt(main, LAB_DEPOT)
        // The confirmation is the starting_time_route_please_confirm template filled with the past
        // string.
        waitUntil("past route confirmation") { dialogMessage() == app.getString(R.string.starting_time_route_please_confirm).format(app.getString(R.string.past)) }
        clickDialog()
        passChecklist(main)
        waitUntil("route started") { records("arrivals").isNotEmpty() }
    }

    @Test
    fun pickupOfAPreviousDay() {
        routeOfTwoDaysAgo()
        // Leaving 4001 out of the picked-up orders keeps the lab from opening until the clinic's
        // pickup is done.
        labOrders("PICKED_UP", 4002, 4003, 4004)
        val main = logInLaboratory()
        departOldRoute(main)
        arriveAt(main, LAB_LAB) // the clinic's pickup is still pending
        assertEquals(app.getString(R.string.please_finish_all_package), toastText())
        arriveAt(main, LAB_CLINIC)
        waitUntil("previous-day warning") { dialogMessage() == app.getString(R.string.acknowledge_pickup_previous_day) }
        // The negative answer opens the clinic's pickup screen.
        clickDialog(DialogInterface.BUTTON_NEGATIVE) // labelled YES
        waitScreen(main, "LpClinicFragment")
    }

    @Test
    fun deliveryOfAPreviousDay() {
        routeOfTwoDaysAgo()
        labOrders("PICKED_UP", 4001, 4002, 4003, 4004)
        val main = logInLaboratory()
        departOldRoute(main)
        arriveAt(main, LAB_LAB)
        waitUntil("previous-day warning") { dialogMessage() == app.getString(R.string.deliver_orevious_day) }
        // The positive answer still reaches the blind count screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE) // labelled NO, goes on all the same
        waitScreen(main, "LdQuantitiesFragment")
    }
}
