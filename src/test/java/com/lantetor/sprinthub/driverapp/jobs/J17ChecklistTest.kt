/*
 * Tests the vehicle checklist shown on arrival at route 1001's start point. The dialog fragment's
 * expandable list holds required and optional items, and a tally row counts done items against
 * totals. Submitting with a required item open shows a toast and sends nothing. Once every
 * required item is done, submitting sends all items with their done flags, starts the route and
 * closes the dialog.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.DialogInterface
import android.view.View
import android.widget.ExpandableListView
import androidx.fragment.app.DialogFragment
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class J17ChecklistTest : AppTest() {
    @Test
    fun requiredItemsGateTheSubmitThatStartsTheRoute() {
        val main = logInLaboratory()
        openRoute(main)
        gps(40.0012, -82.9301)
        tapStop(main, 0, R.id.routeArriveBtn)
        waitUntil("checklist shown") { main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist")?.view != null }
        val dialog = main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist") as DialogFragment
        val view = dialog.requireView()
        val list = view.findViewById<ExpandableListView>(R.id.checklistVehicleList)
        fun item(g: Int, c: Int) = list.child(g, c)
        fun submit() = view.findViewById<View>(R.id.checklistVehicleSubmitBtn).performClick()
        fun tally() = view.findViewById<View>(R.id.checklistTypeList).texts()
        // The tally pairs each group with done/total: 0 of 2 required and 0 of 1 optional at
        // first.
        assertEquals(listOf("Required", "0/2", "Optional", "0/1"), tally())
        assertEquals(listOf("TIRES", "Tires and wheels checked"), item(0, 0).texts().take(2))
        assertEquals(listOf("COOLER", "Cooler temperature logged"), item(1, 0).texts().take(2))

        item(0, 0).findViewById<View>(R.id.childItemVehicleChecklistActionView).performClick()
        // With one of two required items done, the submit is refused, so no start time reaches the
        // server.
        submit()
        waitUntil("submit refused") { toastText() == "Please complete all required checklist items." }
        assertTrue(records("startTimes").isEmpty())
        item(0, 1).findViewById<View>(R.id.childItemVehicleChecklistLabelView).performClick()
        // Tapping an item's label shows its description in a dialog; the positive button marks it
        // done.
        assertEquals("Lights and signals working", dialogMessage())
        clickDialog()
        item(1, 0).findViewById<View>(R.id.childItemVehicleChecklistLabelView).performClick()
        // The negative button marks the optional item Failed. The tally still shows 0/1 because a
        // failed item does not count as done.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("Required", "2/2", "Optional", "0/1"), tally())
        assertEquals("Failed", item(1, 0).texts().last())
        submit()
        // The dialog leaving the fragment manager marks the successful submit.
        waitUntil("checklist submitted") { !dialog.isAdded }

        val items = records("checklists").single().getAsJsonArray("items").map { it.asJsonObject }
        // Items 1, 2 and 3 are sent in order; the failed optional item goes with isDone false
        // rather than being left out.
        assertEquals(listOf(1 to true, 2 to true, 3 to false), items.map { it.get("vehicleChecklistId").asInt to it.get("isDone").asBoolean })
        assertTrue(items.all { it.get("routeId").asInt == 1001 && it.get("vehicleId").asInt == 201 })
        assertEquals(1001, records("startTimes").single().get("routeId").asInt)
        assertTrue(records("timeSheets").single().get("logoutTime").isJsonNull)
        // Only one arrival is sent, to destination 10, the start point that was tapped.
        assertEquals(10, records("arrivals").single().get("destinationId").asInt)
        waitUntil("start point left the list") { !stopRow(main, 0).contains("ROUTE START") }
    }
}
