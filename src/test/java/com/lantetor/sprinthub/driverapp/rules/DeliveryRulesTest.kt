/*
 * Walks a standard delivery at a stop holding orders 5002 and 5004, from the order note through
 * the scanner, notes and gallery screens. Each screen is reached with waitScreen after a tap, and
 * cleared tags are read straight from the local database to see which orders the scanner has
 * accepted. It ends at the gallery, checking the refusal there and that no queued body carries
 * orderStatusTypeId 7.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Delivery at a stop of two orders: each order needs a cleared tag, manual entry checks the order's own tags, and no submit without an attachment. */
class DeliveryRulesTest : AppTest() {
    @Test
    fun everyOrderNeedsAClearedTagAndSubmitNeedsAnAttachment() {
        routeUnderwayToAlice()
        val main = logInStandard()
        startDevice(main)
        openRoute(main, app.getString(R.string.delivery))
        arriveAt(main, FRESH_ALICE)
        waitScreen(main, "SdOrderNoteFragment")
        tap(main, R.id.sdOrderNoteNextBtn)
        waitScreen(main, "SdScannerFragment")

        // FB5002 clears 5002, but 5004 is still open, so Next is refused.
        scan(main.currentFragment()!!, "FB5002")
        tap(main, R.id.SdNextBtn)
        assertEquals(app.getString(R.string.please_scan_package_to_continue), toastText())
        tapRow(main, R.id.SdOrderIdList, "5002")
        // Tapping an already cleared order does not reopen manual entry.
        assertEquals(app.getString(R.string.validation_code_already_done), toastText())
        tapRow(main, R.id.SdOrderIdList, "5004")
        // The tag is valid at the stop but belongs to 5002, so it fails for 5004 and nothing new
        // is cleared.
        answerInput("FB5002")
        assertEquals(app.getString(R.string.invalid_code), toastText())
        assertEquals("SdScannerFragment", screen(main))
        assertEquals(emptyList<Int>(), db { selectClearedTags() }.map { it.orderId })
        tapRow(main, R.id.SdOrderIdList, "5004")
        // Lower-case fb5004 is accepted, so the match ignores case; with both tags cleared the
        // flow moves on to notes by itself.
        answerInput("fb5004")
        waitScreen(main, "SdNotesFragment")
        // Sorted, since the row order from selectClearedTags is not part of the rule.
        assertEquals(listOf(5002, 5004), db { selectClearedTags() }.map { it.orderId }.sorted())

        tapRow(main, R.id.SdNotesList, "Other")
        waitScreen(main, "SdOtherNotesFragment")
        main.type(R.id.SdOtherNotesInp, "Left at the back gate")
        tap(main, R.id.SdOtherNextBtn)
        waitScreen(main, "GalleryFragment")
        tap(main, R.id.galleryNextBtn)
        assertEquals(app.getString(R.string.add_attachment_to_proceed), toastText())
        assertEquals("GalleryFragment", screen(main))
        // Searches the queued bodies as JSON text, so no such status was enqueued while the
        // gallery refused to go on.
        assertTrue(db { getAllCache() }.none { it.dataBody.contains("\"orderStatusTypeId\":7") })
    }
}
