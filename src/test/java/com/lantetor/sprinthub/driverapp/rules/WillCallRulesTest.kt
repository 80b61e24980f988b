/*
 * Uses willCalls to log in the laboratory driver, dispatch will-calls to given stops and refresh
 * so that the new-orders dialog opens. The tests then answer that dialog and check the order
 * statuses on the server, the local orders and the events sent. A third test calls
 * NewOrdersFragment.show twice before the looper runs and counts the dialogs.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.screens.main.route.NewOrdersFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J23: the tenant's AcceptAllWillCall forbids declining; otherwise "Decline all" answers every will-call at once, whatever its type; one dialog at a time. */
class WillCallRulesTest : AppTest() {
    /**
     * Each pair is a stop id and an order type; the dispatched order ids come back in the same
     * order, so orders[0] belongs to the first pair.
     */
    private fun willCalls(vararg stops: Pair<Int, String>, device: Boolean = false): Pair<MainActivity, List<Int>> {
        val main = logInLaboratory()
        if (device) startDevice(main)
        openRoute(main)
        val orders = stops.map { (stop, type) -> server.dispatchWillCall(1001, stop, orderType = type).get("orderId").asInt }
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        return main to orders
    }

    private fun submit(main: MainActivity, dialog: View) {
        dialog.findViewById<View>(R.id.newOrdersNextBtn).performClick()
        // The answer counts as sent once no fragment tagged NewOrdersFragment can be found.
        waitUntil("answer sent") { main.supportFragmentManager.findFragmentByTag("NewOrdersFragment") == null }
    }

    /**
     * Reads an order's status from the server's data for route 1001.
     */
    private fun status(order: Int) = serverItem("NLAB", "routes", 1001).item("orders", order).get("status").asString

    @Test
    fun acceptAllWillCallForbidsDeclining() {
        editTenant("NLAB") { it.getAsJsonObject("appSettings").add("AcceptAllWillCall", JsonPrimitive(true)) }
        val (main, orders) = willCalls(11 to "CALLIN")
        val dialog = newOrders(main)
        assertFalse(dialog.texts().contains(app.getString(R.string.decline_n_all)))  // no accept/decline-all control
        // Tapping the first will-call's action view tries to decline it and must only raise the
        // not-allowed toast.
        dialog.findViewById<ExpandableListView>(R.id.newOrdersList).child(0, 0).findViewById<View>(R.id.childItemVehicleChecklistActionView).performClick()
        assertEquals(app.getString(R.string.decline_not_allowed), toastText())
        submit(main, dialog)
        // The refused tap changed nothing, so the order is accepted and waits for pickup.
        assertEquals("WAITING_PICKUP", status(orders[0]))
        // The accepted order is stored locally on stop 11, the stop it was dispatched to.
        waitUntil("accepted will-call on the route") { db { selectOrders() }.any { it.id == orders[0] && it.destinationId == 11 } }
    }

    @Test
    fun declineAllDeclinesEveryWillCallOfEveryType() {
        val (main, orders) = willCalls(11 to "CALLIN", 12 to "CALLBACK", device = true)
        val dialog = newOrders(main)
        val all = dialog.findViewById<TextView>(R.id.acceptDeclineAllItems)
        assertEquals(View.VISIBLE to app.getString(R.string.decline_n_all), all.visibility to all.text)  // every will-call starts accepted
        all.performClick()
        assertEquals(app.getString(R.string.accept_n_all), all.text)
        val list = dialog.findViewById<ExpandableListView>(R.id.newOrdersList)
        // Collects the action label of every child in every group, one per will-call, and every
        // label must read Decline after the toggle.
        assertEquals(listOf("Decline", "Decline"), (0 until list.expandableListAdapter.groupCount).flatMap { g ->
            (0 until list.expandableListAdapter.getChildrenCount(g)).map { list.child(g, it).findViewById<TextView>(R.id.childItemVehicleChecklistActionLbl).text.toString() } })
        submit(main, dialog)
        // Both orders are declined on the server, the call-in and the call-back alike.
        assertEquals(listOf("DECLINED", "DECLINED"), orders.map(::status))
        waitTicking("every will-call reported as viewed") {  // the queue's sender delivers the events
            records("events").filter { it["code"].asString == "VIEW_WILL_CALL" }.map { it["value"].asString.toInt() }.toSet() == orders.toSet()
        }
    }

    @Test
    fun aSecondEmissionBeforeTheDialogsCommitAddsNoSecondDialog() {
        val main = logInLaboratory()
        openRoute(main)
        val types = Gson().toJson(RouteFragment.profile!!.orderStatusType)
        // Both calls happen before the looper idles, so no transaction runs between them.
        repeat(2) { NewOrdersFragment.show(main.supportFragmentManager, types) }  // two stops emissions in one pass of the looper
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, main.supportFragmentManager.fragments.count { it is NewOrdersFragment })
    }
}
