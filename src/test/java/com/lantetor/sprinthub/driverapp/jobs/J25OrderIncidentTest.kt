/*
 * Reports incidents at two laboratory stops, with the PhotoCamera shadow standing in for the
 * camera. At the first clinic one incident without attachments is submitted, and the report option
 * then disappears for that stop. At the second clinic the report goes through the gallery and a
 * photo is taken. Submitting sends one incident per order on that stop, each carrying the photo.
 * The records are checked on the server: order ids, type, text, attachment count, file-name
 * pattern and photo width.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.graphics.BitmapFactory
import android.util.Base64
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The camera shadow lets takePhoto produce an image under Robolectric.
 */
@Config(shadows = [PhotoCamera::class])
class J25OrderIncidentTest : AppTest() {
    @Test
    fun incidentsWithAndWithoutPhotoAreQueuedAndSent() {
        labRouteUnderway()
        val main = logInLaboratory()
        startDevice(main)
        openRoute(main)
        arriveAt(main, LAB_CLINIC)
        waitScreen(main, "LpClinicFragment")
        openIncident(main)
        describeIncident(main, "Damaged package", "Cooler lid cracked")
        tap(main, R.id.incidentOrderSubmit)
        assertEquals("Submit incident report", dialogMessage())
        clickDialog()
        waitScreen(main, "LpClinicFragment")
        assertFalse(screenTexts(main).contains("Report incident"))  // one report per stop
        waitTicking("incident sent") { records("incidents").isNotEmpty() }
        records("incidents").single().let {
            // Order, incident type 1, text and zero attachments are compared as one list, so a
            // mismatch shows all four.
            assertEquals(listOf(4001, 1, "Cooler lid cracked", 0), listOf(it["orderId"].asInt, it["incidentTypeId"].asInt, it["content"].asString, it["attachments"].asJsonArray.size()))
        }

        // Back returns to the route list so that the next stop can be arrived at.
        main.onBackPressed()
        waitScreen(main, "RouteFragment")
        arriveAt(main, LAB_CLINIC2)
        waitScreen(main, "LpLocationFragment")
        openIncident(main)
        describeIncident(main, "Missing item", "One bag missing")
        tap(main, R.id.incidentOrderAttachment)
        waitScreen(main, "GalleryFragment")
        assertEquals(listOf("Missing item", "One bag missing", "Submit"), screenTexts(main).let { it.take(2) + it.last() })
        tapTile(main, 0)  // the only tile: take a photo
        takePhoto(main)
        // After the photo, the gallery holds the new photo plus the take-photo tile.
        assertEquals(2, galleryTiles(main).size)
        tap(main, R.id.galleryNextBtn)
        // Confirms the submit dialog that Next opened.
        clickDialog()
        waitScreen(main, "LpLocationFragment")  // the incident screens are left
        waitTicking("incidents sent") { records("incidents").size == 3 }
        // The first record is the photo-less incident from the first clinic; the remaining two
        // belong to this stop's orders.
        val withPhoto = records("incidents").drop(1)
        assertEquals(listOf(4002, 4003), withPhoto.map { it["orderId"].asInt })
        withPhoto.map { it["attachments"].asJsonArray.single().asJsonObject }.forEach { photo ->
            assertTrue(photo["fileName"].asString.matches(Regex("11_\\d+\\.jpg")))  // driver id and capture time
            val bytes = Base64.decode(photo["base64EncodedData"].asString, Base64.DEFAULT)
            assertEquals(320, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)  // scaled to the tenant's PodWidth
        }
    }
}
