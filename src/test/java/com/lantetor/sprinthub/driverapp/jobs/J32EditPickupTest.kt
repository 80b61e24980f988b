/*
 * Checks that a pickup already made can be edited from the stop list. Order 4001 is marked picked
 * up before login, and the first stop's edit button opens the update screen. Next is refused until
 * a count changes, and a new specimen-bag count of 3 is then queued and written to the order's
 * packages on the server.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class J32EditPickupTest : AppTest() {
    @Test
    fun editPreviousPickupQuantities() {
        labOrders("PICKED_UP", 4001) // picked up at the clinic: 2 specimen bags, 1 cooler box
        val main = logInLaboratory()
        departLab(main)
        // The group view is built straight from the adapter with a throwaway parent, so stop 0's
        // edit button can be clicked without it being on screen.
        stopList(main).expandableListAdapter.getGroupView(0, false, null, FrameLayout(main)).findViewById<View>(R.id.editPickup).performClick()
        waitScreen(main, "LpUpdateFragment")
        val rows = main.currentFragment()!!.requireView().findViewById<RecyclerView>(R.id.lpUpdatesExpandableList)
        assertEquals(listOf("Specimen bag", "2"), rows.row(1).texts().take(2))
        tap(main, R.id.lpUpdatesNextBtn)
        assertEquals(app.getString(R.string.please_update_pickup_to_proceed), toastText())
        rows.row(1).findViewById<View>(R.id.childUpdateItemCopy).performClick()
        answerInput("3")
        // The row now shows the new count after the old one.
        assertEquals(listOf("Specimen bag", "2", "3"), rows.row(1).texts().take(3))
        tap(main, R.id.lpUpdatesNextBtn)
        clickDialog()
        waitScreen(main, "RouteFragment")

        waitTicking("edit sent by the queue") { records("pickups").isNotEmpty() }
        val edit = records("pickups").single()
        assertEquals(4001, edit.get("orderId").asInt)
        assertTrue(edit.getAsJsonArray("extras").isEmpty)
        // An edit sends no extras; on the server the bags go from 2 to 3 and the cooler box stays
        // at 1.
        assertEquals(mapOf(1 to 3, 2 to 1), serverItem("NLAB", "routes", 1001).item("orders", 4001).getAsJsonArray("packages")
            .associate { it.asJsonObject.get("id").asInt to it.asJsonObject.get("quantity").asInt })
    }
}
