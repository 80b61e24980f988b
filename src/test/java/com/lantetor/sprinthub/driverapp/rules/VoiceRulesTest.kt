/*
 * Sets two speech templates with digits on the server, logs in, and checks the spoken text from
 * the route dialog and from the hub announcer. It then turns voice off and checks that a new
 * will-call is handled without being spoken.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceRulesTest : AppTest() {
    /** J43: the dialogs and the SignalR announcer also put a comma after every digit of the server's templates, and the announcer keeps quiet with voice off. */
    @Test
    fun everySpeakerSpacesDigitsAndObeysTheVoiceSetting() {
        server.backend.edit { s -> s.getAsJsonArray("textToSpeech").map { it.asJsonObject }.forEach {
            when (it.get("code").asString) {
                "NEW_ORDER" -> it.addProperty("content", "Order 42: <order_type> for <customer>")
                "CANCELLED_ORDER" -> it.addProperty("content", "Cancelled 17 <order_type> for <customer>")
            }
        } }
        val main = logInLaboratory()
        startDevice(main)
        openRoute(main)  // the cancelled call-back is acknowledged
        // The template's 17 becomes 1,7, and its placeholders are filled with the order type and
        // the customer.
        assertEquals("Cancelled 1,7, Call back for Northside Animal Clinic", spoken(main).last())
        openMenu(main, app.getString(R.string.dashboard), "DashboardFragment")
        waitUntil("hub connected") { server.hubDrivers == listOf(11) }
        server.dispatchWillCall(1001)
        // Here 42: becomes 4,2,: because a comma follows each digit, even right before the colon.
        waitUntil("announced") { spoken(main).lastOrNull() == "Order 4,2,: Call in for Northside Animal Clinic" }

        openMenu(main, app.getString(R.string.settings), "SettingsFragment")
        settingsRow(main, app.getString(R.string.voice_notification))
        val said = spoken(main).size
        val order = server.dispatchWillCall(1001, stopId = 12).get("orderId").asInt  // a stop not yet announced
        // the announcer marks what it has announced as seen
        waitUntil("stops refreshed and handled") { db { selectRoute() }!!.stops!!.forConfirmation.any { d -> d.seen && d.orders.any { it.id == order } } }
        // The count taken before the dispatch is unchanged, so nothing was spoken for the stop
        // that was marked seen.
        assertEquals(said, spoken(main).size)
    }
}
