/*
 * Dispatch pushes a will-call order to a connected driver, and the driver declines it in the
 * new-orders dialog. The test waits until the hub lists driver 11 before dispatching. Clicking the
 * order row's action changes the header from the decline-all text to the accept-all text.
 * Submitting then records a single status change of type 0 for the order, which the server holds
 * as DECLINED. The receive and view events follow later through the queued sender.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import android.widget.TextView
import android.widget.ExpandableListView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test

class J23WillCallTest : AppTest() {
    @Test
    fun dispatchedWillCallIsDeclinedByTheDriver() {
        val main = logInLaboratory()
        startDevice(main)
        fix(LAB_DEPOT.second, LAB_DEPOT.third)
        openRoute(main)
        waitUntil("hub connected") { server.hubDrivers == listOf(11) }
        val order = server.dispatchWillCall(1001).get("orderId").asInt  // dispatch pushes NEW_ORDERS over SignalR
        val dialog = newOrders(main)
        val all = dialog.findViewById<TextView>(R.id.acceptDeclineAllItems)
        assertEquals(listOf("New orders", app.getString(R.string.decline_n_all), "Call in", "Northside Animal Clinic", "220 Elm St, Columbus, OH, 43201",
            app.getString(R.string.fa_check_circle), "Accept", "Submit"), dialog.texts())
        // Clicks the action on the only order row. The header is read afterwards to see the
        // change.
        dialog.findViewById<ExpandableListView>(R.id.newOrdersList).child(0, 0).findViewById<View>(R.id.childItemVehicleChecklistActionView).performClick()
        // Lets the click's UI update finish before the header text is read.
        settle(100)
        assertEquals(app.getString(R.string.accept_n_all), all.text)
        dialog.findViewById<View>(R.id.newOrdersNextBtn).performClick()
        waitUntil("dialog closed") { main.supportFragmentManager.findFragmentByTag("NewOrdersFragment") == null }
        // Exactly one status item is expected across all batches: this order with type 0.
        assertEquals(listOf(order to 0), records("statusChanges").flatMap { it.getAsJsonArray("items") }.map { it.asJsonObject.let { i -> i.get("orderId").asInt to i.get("orderStatusTypeId").asInt } })
        assertEquals("DECLINED", serverItem("NLAB", "routes", 1001).item("orders", order).get("status").asString)
        // The queued receive/view events reach the server through the service's sender.
        waitTicking("will-call events sent") {
            // containsAll tolerates other events. Each of the two codes must carry the order id as
            // its value.
            records("events").map { it.get("code").asString to it.get("value").asString }.containsAll(listOf("RECEIVE_WILL_CALL", "VIEW_WILL_CALL").map { it to "$order" })
        }
    }
}
