/*
 * Takes the lab driver to the clinic stop and works the pickup screens: location open or closed on
 * the details screen, the quantity list, and the no-item path with a photo. Screens follow taps
 * directly, and the final pickup and attachment are read from the server's records once the queue
 * has sent them, showing an empty items list and the extras the no-item choice adds.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.content.DialogInterface
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J31: a contact is required only at an open location; quantities must fit and be non-zero, or the pickup goes as "no item" with a photo. */
class LabPickupRulesTest : AppTest() {
    @Test
    fun contactQuantityAndNoItemRules() {
        val main = logInLaboratory()
        departLab(main)
        arriveAt(main, LAB_CLINIC)
        waitScreen(main, "LpClinicFragment")
        tap(main, R.id.lpClinicNextBtn)
        // With the location open, the contact label marks it required and Next is refused without
        // a name.
        tap(main, R.id.lpLocationOpenBtn)
        assertTrue(screenTexts(main).contains(app.getString(R.string.contact_required)))
        tap(main, R.id.lpDetailsDNextBtn)
        assertEquals(app.getString(R.string.contact_name_required), toastText())
        assertEquals("LpDetailsFragment", screen(main))
        tap(main, R.id.lpDetailsBackBtn)
        // Going back and choosing closed switches to the plain contact label, and Next passes with
        // no name.
        tap(main, R.id.lpLocationCloseBtn)
        assertTrue(screenTexts(main).contains(app.getString(R.string.contact)))
        tap(main, R.id.lpDetailsDNextBtn)
        waitScreen(main, "LpQuantityFragment")

        tap(main, R.id.lpQuantityDoneBtn) // nothing counted
        // Done with nothing counted asks for an attachment; the negative button stays on the
        // quantity screen.
        assertEquals(app.getString(R.string.add_attachment_to_proceed), dialogMessage())
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("LpQuantityFragment", screen(main))
        enterQuantity(main, R.id.lpQuantityList, "Specimen bag", 1)
        enterQuantity(main, R.id.lpQuantityList, "Cooler box", 2)
        // Entering 0 for Cooler box drops its count, leaving only the bag's 1 in the total.
        enterQuantity(main, R.id.lpQuantityList, "Cooler box", 0)
        tapRow(main, R.id.lpQuantityList, "Specimen bag")
        // An 11-digit value is refused as too high, and the earlier count of 1 stays.
        answerInput("99999999999")
        assertEquals(app.getString(R.string.input_too_high), toastText())
        assertEquals("1", main.text(R.id.lpQuantityTotalQuantityTxt))
        tapRow(main, R.id.lpQuantityList, "Specimen bag")
        // The neutral button deletes the row's count, bringing the total to 0.
        clickDialog(DialogInterface.BUTTON_NEUTRAL) // Delete
        assertEquals("0", main.text(R.id.lpQuantityTotalQuantityTxt))

        tap(main, R.id.lpQuantityCancelBtn)
        // No item needs a photo, taken straight away before the gallery opens.
        tap(main, R.id.lpDetailsNoItemBtn) // nothing to pick up: a photo is required
        takePhoto(main)
        waitScreen(main, "GalleryFragment")
        tap(main, R.id.galleryNextBtn)
        tap(main, R.id.lpNotesNextBtn)
        tap(main, R.id.lpSummarySubmitBtn)
        waitScreen(main, "RouteFragment")
        waitTicking("pickup and photo sent by the queue") { records("pickups").isNotEmpty() && records("attachments").isNotEmpty() }
        val pickup = records("pickups").single()
        assertTrue(pickup.getAsJsonArray("items").isEmpty)
        // Extras read as type=value pairs in the order sent: the location was closed, and NLB is
        // true for the no-item pickup.
        assertEquals(listOf("LOCATION_OPEN=false", "NLB=true"),
            pickup.getAsJsonArray("extras").map { it.asJsonObject.let { e -> e.get("type").asString + "=" + e.get("value").asString } })
        // The photo is attached to order 4001 alone.
        assertEquals(listOf(4001), records("attachments").single().getAsJsonArray("orderId").map { it.asInt })
    }
}
