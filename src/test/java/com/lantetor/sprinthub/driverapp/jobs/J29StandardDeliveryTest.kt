package com.lantetor.sprinthub.driverapp.jobs

import android.widget.GridView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J29: arrive, read the note, scan every order's tag, write an "other" delivery note, sign, submit; the queue sends it. */
class J29StandardDeliveryTest : AppTest() {
    @Test
    fun deliveryWithOtherNoteAndSignatureIsQueuedAndSent() {
        routeUnderwayToAlice()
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
        assertEquals(listOf("Left at front door", "Handed to customer", "Left with neighbour", "Left in garage", "Other"), screenTexts(main).drop(1))

        tapRow(main, R.id.SdNotesList, "Other")
        waitScreen(main, "SdOtherNotesFragment")
        main.type(R.id.SdOtherNotesInp, "Left at the back gate")
        tap(main, R.id.SdOtherNextBtn)
        waitScreen(main, "GalleryFragment")
        main.findViewById<GridView>(R.id.galleryGrid).let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0) }
        waitScreen(main, "SignatureFragment")
        sign(main, "Alice Morgan")
        waitScreen(main, "GalleryFragment")
        tap(main, R.id.galleryNextBtn)
        assertEquals(app.getString(R.string.submit_delivery), dialogMessage())
        clickDialog()
        waitScreen(main, "RouteFragment")

        waitTicking("delivery sent") { statusesOf(5002).contains(7) && records("attachments").isNotEmpty() }
        val delivered = records("statusChanges").flatMap { it.getAsJsonArray("items") }.map { it.asJsonObject }.filter { it.get("orderStatusTypeId").asInt == 7 }
        assertEquals(listOf(5002, 5004), delivered.map { it.get("orderId").asInt })
        assertTrue(delivered.all { it.get("note").asString == "Left at the back gate" })
        val attachment = records("attachments").single()
        assertEquals("[5002,5004]", attachment.get("orderId").toString())
        assertTrue(attachment.getAsJsonObject("attachment").get("base64EncodedData").asString.startsWith("/9j/"))
    }
}
