/*
 * Runs two standard deliveries back to back on a route whose first order is already delivered. At
 * the first stop two tags are scanned, an Other note is written and the signature tile is used. At
 * the second stop arrival goes straight to the scanner, and one tag is scanned, noted and signed.
 * A GPS position after the last submit lets the queue send. The route list then shows no route,
 * and the server must hold the delivered status changes with their notes, plus two attachments.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import android.widget.GridView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * J29: arrive, read the note, scan every order's tag, write an "other" delivery note, sign, submit; the delivered stop
 * leaves the list, the next one is arrived at without a refresh, and the last one completes the route; the queue sends it.
 */
class J29StandardDeliveryTest : AppTest() {
    @Test
    fun deliveryWithOtherNoteAndSignatureIsQueuedAndSent() {
        routeUnderwayToAlice()
        editTenant("FRESH") { it.item("routes", 2001).item("orders", 5001).addProperty("status", "DELIVERED") }  // Alice and Ben are left
        val main = logInStandard()
        startDevice(main)
        openRoute(main, app.getString(R.string.delivery))
        arriveAt(main, FRESH_ALICE)
        waitScreen(main, "SdOrderNoteFragment")
        assertTrue(screenTexts(main).contains("Gate code 4411."))
        tap(main, R.id.sdOrderNoteNextBtn)
        waitScreen(main, "SdScannerFragment")
        scan(main.currentFragment()!!, "FB5002")
        scan(main.currentFragment()!!, "FB5004")
        waitScreen(main, "SdNotesFragment")
        // drop(1) skips the screen's first text, leaving only the note choices in display order.
        assertEquals(listOf("Left at front door", "Handed to customer", "Left with neighbour", "Left in garage", "Other"), screenTexts(main).drop(1))

        tapRow(main, R.id.SdNotesList, "Other")
        waitScreen(main, "SdOtherNotesFragment")
        main.type(R.id.SdOtherNotesInp, "Left at the back gate")
        tap(main, R.id.SdOtherNextBtn)
        waitScreen(main, "GalleryFragment")
        // Tile 0 is the signature tile while the gallery holds no images; it is clicked through
        // the grid's item click.
        main.findViewById<GridView>(R.id.galleryGrid).let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0) }
        waitScreen(main, "SignatureFragment")
        sign(main, "Alice Morgan")
        waitScreen(main, "GalleryFragment")
        tap(main, R.id.galleryNextBtn)
        assertEquals(app.getString(R.string.submit_delivery), dialogMessage())
        clickDialog()
        waitScreen(main, "RouteFragment")

        // The adapter may be null until the list refreshes; the safe call keeps the wait going
        // instead of failing.
        waitUntil("Alice's stop left") { stopList(main).expandableListAdapter?.groupCount == 1 }
        assertTrue(stopRow(main, 0).contains("Ben Ortiz"))
        arriveAt(main, FRESH_BEN)
        // No note screen this time: arrival opens the scanner directly.
        waitScreen(main, "SdScannerFragment")
        scan(main.currentFragment()!!, "FB5003")
        waitScreen(main, "SdNotesFragment")
        tapRow(main, R.id.SdNotesList, "Other")
        waitScreen(main, "SdOtherNotesFragment")
        main.type(R.id.SdOtherNotesInp, "Handed to Ben")
        tap(main, R.id.SdOtherNextBtn)
        waitScreen(main, "GalleryFragment")
        tapTile(main, 0)
        waitScreen(main, "SignatureFragment")
        sign(main, "Ben Ortiz")
        waitScreen(main, "GalleryFragment")
        tap(main, R.id.galleryNextBtn)
        clickDialog()
        waitScreen(main, "RouteFragment")
        // The emptied route waits for the queue (the next GPS fix sends it), then finds no route left.
        fix(FRESH_BEN.second, FRESH_BEN.third)
        waitTicking("route completed") { main.findViewById<View>(R.id.routeListNoRouteLaboratory).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_route_found_standard_message), main.text(R.id.noRouteSubtitle))

        waitTicking("deliveries sent") { statusesOf(5003).contains(7) && records("attachments").size == 2 }
        // Collects every status item of type 7 across all batches, in the order sent.
        val delivered = records("statusChanges").flatMap { it.getAsJsonArray("items") }.map { it.asJsonObject }.filter { it.get("orderStatusTypeId").asInt == 7 }
        assertEquals(listOf(5002, 5004, 5003), delivered.map { it.get("orderId").asInt })
        // The first stop's note is written onto both of its orders.
        assertEquals(listOf("Left at the back gate", "Left at the back gate", "Handed to Ben"), delivered.map { it.get("note").asString })
        val attachment = records("attachments").first()
        // One attachment covers both orders of the first stop, so its orderId is a JSON array of
        // the two ids.
        assertEquals("[5002,5004]", attachment.get("orderId").toString())
        assertTrue(attachment.getAsJsonObject("attachment").get("base64EncodedData").asString.startsWith("/9j/"))
    }
}
