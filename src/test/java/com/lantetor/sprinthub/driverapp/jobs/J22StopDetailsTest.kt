/*
 * Opens a stop's details from the route list and checks the contact name, number, note and address
 * shown. It then uses the call action, which starts a dial intent, and the message action, which
 * sends one notification through the server. Finally it checks that cancel goes back to the route
 * list.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.Intent
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.StopDetailsFragment
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J22StopDetailsTest : AppTest() {
    @Test
    fun detailsShowContactAndOfferCallAndSms() {
        val main = logInStandard()
        startDevice(main)
        // Same setup as sending a text from the stop row, since the message action here also ends
        // in a server notification.
        fix(39.7392, -104.9733)
        openRoute(main, app.getString(R.string.delivery))
        tapStopNamed(main, "Alice Morgan", R.id.routeDetailsBtn)
        waitUntil("stop details") { main.currentFragment() is StopDetailsFragment }
        assertEquals("Alice Morgan", main.text(R.id.detailsContactName))
        assertEquals("+1 303 555 0131", main.text(R.id.detailContactNumber))
        assertEquals("Gate code 4411.", main.text(R.id.detailDeliverNote))
        assertEquals("145 Pine St, Apt 4B, Denver, CO, 80203", main.text(R.id.detailContactAddress))
        main.click(R.id.detailCallText)
        shadowOf(main).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+1 303 555 0131", it.data.toString()) }
        main.click(R.id.detailMessageText)
        waitUntil("SMS sent") { toastText() == "SMS successfully sent" }
        // The notification is for the same order as a text sent from the stop row.
        assertEquals(5002, records("notifications").single().get("orderId").asInt)
        main.click(R.id.detailsCancelBtn)
        waitUntil("back on the route") { main.currentFragment() is RouteFragment }
    }
}
