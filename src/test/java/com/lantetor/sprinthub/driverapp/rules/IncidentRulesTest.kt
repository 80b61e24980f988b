/*
 * Runs the incident form at the clinic stop of an underway lab route, with the camera handled by
 * the PhotoCamera shadow. The tenant's PodWidth is set to 160 and PodSizeLimit to 20 before login;
 * the form is then checked for its two refusals, the gallery's Cancel is used to come back, and
 * finally a photo is sent. The incident the server recorded is decoded to check the attachment's
 * size and width.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.EditText
import android.widget.Spinner
import com.google.gson.JsonPrimitive
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.IncidentTypeEnt
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** J25/J26: the form needs a type and a text; the gallery's Cancel keeps them; the photo follows the tenant's PodWidth and PodSizeLimit. */
@Config(shadows = [PhotoCamera::class])
class IncidentRulesTest : AppTest() {
    @Test
    fun formRulesAndTheAttachmentsLimits() {
        labRouteUnderway()
        editTenant("NLAB") { it.getAsJsonObject("appSettings").apply { add("PodWidth", JsonPrimitive(160)); add("PodSizeLimit", JsonPrimitive(20)) } }
        val main = logInLaboratory()
        startDevice(main)
        openRoute(main)
        arriveAt(main, LAB_CLINIC)
        waitScreen(main, "LpClinicFragment")
        openIncident(main)
        // With nothing chosen the refusal is about the type, checked first.
        tap(main, R.id.incidentOrderSubmit)
        assertEquals(app.getString(R.string.please_select_incident_type_to_proceed), toastText())
        // A text of a single space is treated as missing, like an empty one.
        describeIncident(main, "No access to location", " ")
        // The attachment button runs the same checks, so the gallery cannot be opened without
        // details.
        tap(main, R.id.incidentOrderAttachment)
        assertEquals(app.getString(R.string.please_enter_incident_details_to_proceed), toastText())

        describeIncident(main, "No access to location", "Gate locked")
        tap(main, R.id.incidentOrderAttachment)
        waitScreen(main, "GalleryFragment")
        tap(main, R.id.galleryCancelBtn)
        waitScreen(main, "OrderIncidentFragment")
        assertEquals("No access to location" to "Gate locked",  // the form comes back as it was left
            (main.findViewById<Spinner>(R.id.incidentOrderType).selectedItem as IncidentTypeEnt).incidentType to main.text(R.id.incidentOrderContent))

        tap(main, R.id.incidentOrderAttachment)
        waitScreen(main, "GalleryFragment")
        tapTile(main, 0)
        takePhoto(main)
        tap(main, R.id.galleryNextBtn)
        // The dialog after Next must be answered before the screen returns to the clinic.
        clickDialog()
        waitScreen(main, "LpClinicFragment")
        // waitTicking advances time so the queue gets to send the incident.
        waitTicking("incident sent") { records("incidents").isNotEmpty() }
        val incident = records("incidents").single()
        // The chosen type arrives as id 2, with the text as typed.
        assertEquals(2 to "Gate locked", incident["incidentTypeId"].asInt to incident["content"].asString)
        val bytes = Base64.decode(incident["attachments"].asJsonArray.single().asJsonObject["base64EncodedData"].asString, Base64.DEFAULT)
        // PodSizeLimit is read as kilobytes: 20 allows at most 20 * 1024 bytes.
        assertTrue(bytes.size <= 20 * 1024)
        // The decoded width equals PodWidth exactly, so the photo is scaled to 160 pixels wide.
        assertEquals(160, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }
}
