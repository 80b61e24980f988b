/*
 * Opens an underway delivery route on a standard account with a location fix set, then checks the
 * buttons a stop row shows and the SMS flow, both from the More sheet and from a row's own text
 * button. One stop's contact has its phone numbers removed on the server beforehand, and sent
 * messages are read back from the server's notifications records.
 */
package com.lantetor.sprinthub.driverapp.rules

import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test

/** J20/J21: a stop row with arrive, call and text folds the last two into MORE; a refused SMS shows the server's reason. */
class ContactRulesTest : AppTest() {
    @Test
    fun moreSheetAndRefusedSms() {
        routeUnderwayToAlice()
        editTenant("FRESH") { it.item("routes", 2001).item("stops", 43).getAsJsonObject("contact").add("phoneNumbers", JsonArray()) }
        val main = logInStandard()
        startDevice(main)
        fix(39.7392, -104.9733)
        openRoute(main, app.getString(R.string.delivery))
        // The row shows More where call and text would sit, so the routeCallBtn tapped next is
        // that More button.
        assertEquals(listOf("Direction", "Arrive", "More", "Details"), stopButtons(main, stopIndex(main, "Alice Morgan")).texts())
        tapStopNamed(main, "Alice Morgan", R.id.routeCallBtn)
        // The sheet is found by its fragment tag on the current fragment's parent manager.
        val sheet = main.currentFragment()!!.parentFragmentManager.findFragmentByTag("Order Actions")!!.requireView().findViewById<RecyclerView>(R.id.listPickupStatus)
        assertEquals(listOf(listOf("CALL"), listOf("TEXT")), sheet.rows().map { it.texts() })
        sheet.row(1).performClick()
        waitUntil("SMS sent") { toastText() == "SMS successfully sent" }
        // single() also asserts that exactly one notification was recorded.
        assertEquals(5002, records("notifications").single()["orderId"].asInt)

        tapStopNamed(main, "Ben Ortiz", R.id.routeTextBtn)
        waitUntil("SMS refused") { toastText() == "The contact has no phone number." }
        // The refused SMS adds no record, so the count stays at one.
        assertEquals(1, records("notifications").size)
    }
}
