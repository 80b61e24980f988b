/*
 * Drives a laboratory driver through a clinic pickup on screen, then reads back what the fake
 * server recorded and how the route looks after a refresh. The tenant is edited before login so
 * that sending a pickup is proximity-locked and order 4005 is live. The driver moves away before
 * submitting, so the first submit goes through the proximity warning and code validation and is
 * cancelled back to the summary. The second submit leaves for the route screen, and the pickup
 * reaches the server only when the queue runs.
 */
package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J31LabPickupTest : AppTest() {
    @Test
    fun clinicPickupWithProximityLockOnSendIsQueuedAndSent() {
        editTenant("NLAB") { t ->  // the clinic's second order, 4005, is a live pickup too
            t.getAsJsonObject("appSettings").addProperty("ProximityLock_SendPickup", true)
            t.item("routes", 1001).item("orders", 4005).remove("cancelled")
        }
        val main = logInLaboratory()
        departLab(main)
        arriveAt(main, LAB_CLINIC)
        waitScreen(main, "LpClinicFragment")
        assertTrue(screenTexts(main).contains("Specimens are in the lockbox by the back door."))
        tap(main, R.id.lpClinicNextBtn)
        tap(main, R.id.lpLocationOpenBtn)
        tap(main, R.id.lpDetailsKtView)
        tap(main, R.id.lpDetailsContactView)
        answerInput("Maria Lopez")
        tap(main, R.id.lpDetailsDNextBtn)
        waitScreen(main, "LpQuantityFragment")
        enterQuantity(main, R.id.lpQuantityList, "Specimen bag", 5)
        tap(main, R.id.lpQuantityCancelBtn)  // Cancel drops the count
        tap(main, R.id.lpDetailsDNextBtn)
        waitScreen(main, "LpQuantityFragment")
        // The count of 5 was cancelled, so reopening the quantity screen starts again from zero
        // instead of keeping it.
        assertEquals("0", main.text(R.id.lpQuantityTotalQuantityTxt))
        enterQuantity(main, R.id.lpQuantityList, "Specimen bag", 2)
        enterQuantity(main, R.id.lpQuantityList, "Cooler box", 1)
        tap(main, R.id.lpQuantityDoneBtn)
        tap(main, R.id.galleryNextBtn)
        typeIn(main, R.id.lpNotesNotesInp, "Cooler sealed")
        tap(main, R.id.lpNotesNextBtn)
        // 3 is the total of the second entry: 2 specimen bags plus 1 cooler box.
        assertTrue(screenTexts(main).containsAll(listOf("Maria Lopez", "3")))

        fix(LAB_CLINIC2.second, LAB_CLINIC2.third) // drove off before sending
        tap(main, R.id.lpSummarySubmitBtn)
        waitScreen(main, "ProximityWarningFragment")
        tap(main, R.id.proximityWarningProceed)
        waitScreen(main, "ProximityValidationFragment")
        typeIn(main, R.id.proximityValidationInp, toastText()!!.substringAfter(": ")) // the code, shown on non-production servers
        tap(main, R.id.proximityValidationSubmit)
        // Waits for both effects of the accepted code: a code is on record, and the server's
        // pending code list is empty again.
        waitUntil("code accepted") { records("generatedCodes").isNotEmpty() && serverCodes().size() == 0 }
        waitScreen(main, "ProximityWarningFragment") // the validation returns to the warning
        tap(main, R.id.proximityWarningCancel)
        tap(main, R.id.lpSummarySubmitBtn)
        waitScreen(main, "RouteFragment")

        // The submit only queues the pickup, so the test ticks the clock until the queue loop has
        // sent it.
        waitTicking("pickup sent by the queue") { records("pickups").isNotEmpty() }
        val pickup = records("pickups").single()
        assertEquals(4001, pickup.get("orderId").asInt)
        assertEquals("Cooler sealed", pickup.get("note").asString)
        // The toggles tapped on the details screens and the contact name come back as type=value
        // pairs, in this order.
        assertEquals(listOf("LOCATION_OPEN=true", "KT=true", "NLB=true", "CONTACT=Maria Lopez"),
            pickup.getAsJsonArray("extras").map { it.asJsonObject.let { e -> e.get("type").asString + "=" + e.get("value").asString } })
        // The item types map to the quantities from the second entry, 2 and 1; the cancelled 5
        // left nothing behind.
        assertEquals(mapOf(1 to 2, 2 to 1), pickup.getAsJsonArray("items").associate { it.asJsonObject.get("type").asInt to it.asJsonObject.get("quantity").asInt })
        val order = serverItem("NLAB", "routes", 1001).item("orders", 4001)
        assertEquals("PICKED_UP", order.get("status").asString)
        assertTrue(order.get("hasReadNote").asBoolean)
        // The request was the stop's pickup: both its orders are picked up, and after a refresh the clinic is no pickup
        // stop; the lab's delivery carries the stop's 3 packages as the request gave them.
        assertEquals("PICKED_UP", serverItem("NLAB", "routes", 1001).item("orders", 4005).get("status").asString)
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        // The adapter may be null or empty while the refresh loads, hence the zero default. No row
        // may still name the clinic, and the lab's row must show the count (3).
        waitUntil("refreshed") { (0 until (stopList(main).expandableListAdapter?.groupCount ?: 0)).map { stopRow(main, it) }
            .let { rows -> rows.none { LAB_CLINIC.first in it } && rows.any { LAB_LAB.first in it && ": (3)" in it } } }
    }
}
