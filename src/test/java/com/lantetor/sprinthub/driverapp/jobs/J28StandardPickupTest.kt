/*
 * Picks up at the farm stop of a route under way. The stop note is shown, and the order's tag is
 * scanned, which prints a label on the connected printer. A spoken line confirms that every
 * package is scanned, and submit returns to the route list. The queued status changes for order
 * 5001 must then reach the server, which marks the order PICKED_UP.
 */
package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J28: at the farm the driver reads the stop note, scans each order's tag (a label per scan) and submits PICKED_UP. */
class J28StandardPickupTest : AppTest() {
    @Test
    fun pickupScansTagsPrintsLabelsAndSubmits() {
        routeUnderway(5003)
        pairPrinter(MAC, "ZQ520 Cab")
        val main = logInStandard()
        startDevice(main)
        connectPrinter(main, MAC).dismiss()
        openRoute(main, app.getString(R.string.delivery))
        arriveAt(main, FRESH_FARM)
        waitScreen(main, "SdOrderNoteFragment")
        assertTrue(screenTexts(main).contains("Ring the bell at the loading dock."))
        tap(main, R.id.sdOrderNoteNextBtn)
        waitScreen(main, "SpScannerFragment")
        assertTrue(screenTexts(main).contains("5001"))

        scan(main.currentFragment()!!, "FB5001")
        // The label data is the assertion message, so a failure shows what was printed.
        assertTrue(zpl(MAC), zpl(MAC).contains("^FD001\\&^FS") && zpl(MAC).contains("^FD1\\&^FS"))
        assertEquals("All packages are scanned", spoken(main).last())
        tap(main, R.id.SpSubmitBtn)
        waitScreen(main, "RouteFragment")
        // sorted() makes the check independent of the order in which the two status changes
        // arrive.
        waitTicking("queued arrival sent") { statusesOf(5001).sorted() == listOf(3, 4) }
        assertEquals("PICKED_UP", serverItem("FRESH", "routes", 2001).item("orders", 5001).get("status").asString)
    }

    companion object { const val MAC = "AC:3F:A4:00:00:28" }
}
