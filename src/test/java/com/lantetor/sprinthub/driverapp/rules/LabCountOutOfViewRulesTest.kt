/*
 * Reaches the lab stop's quantity screen through the shared login, depart and arrive helpers. It
 * types a count into each row while scrolling that row into view, and lets Next be refused three
 * times until the verify screen takes over. The sent blind count must hold every typed value.
 * After an override code and a note, the update screen's Cancel must leave the destination's
 * package quantities as they were.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test

/** J33 on a screen with room for one count row: rows out of view are counted and sent; Cancel on the update screen keeps the stop's counts. */
class LabCountOutOfViewRulesTest : AppTest() {
    @Test
    fun countReadsRowsScrolledOutOfViewAndCancelledEditsStayOffTheStop() {
        labOrders("PICKED_UP", 4001, 4002, 4003, 4004) // expected: 3 specimen bags, 3 cooler boxes, 1 slide folder
        val main = logInLaboratory()
        departLab(main)
        arriveAt(main, LAB_LAB)
        waitScreen(main, "LdQuantitiesFragment")
        val rows = main.currentFragment()!!.requireView().findViewById<ListView>(R.id.ldQuantitiesList)
        waitUntil("count rows") { rows.childCount == 3 }
        // Making the list one row tall leaves a single child view that the ListView reuses as it
        // scrolls, so the typed counts must outlive the views they were typed into.
        rows.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rows.getChildAt(0).height) // a screen with room for one row
        // The typed 3, 2 and 1 must reach the server as packages 1, 2 and 3 in that order, as the
        // assertion below checks.
        listOf("3", "2", "1").forEachIndexed { i, n ->
            rows.setSelection(i)
            waitUntil("row $i in view") { rows.firstVisiblePosition == i && rows.childCount == 1 }
            rows.getChildAt(0).findViewById<EditText>(R.id.itemQtyInp).setText(n)
        }
        // Each tap raises a refusal dialog, and only after the third does the flow reach the
        // verify screen.
        repeat(3) {
            tap(main, R.id.ldQuantitiesNextBtn)
            waitUntil("count refused") { dialogMessage() != null }
            clickDialog()
        }
        waitScreen(main, "LdVerifyFragment")
        assertEquals(mapOf(1 to 3, 2 to 2, 3 to 1), records("blindCounts").single().getAsJsonArray("packages").associate { it.asJsonObject.get("packageId").asInt to it.asJsonObject.get("quantity").asInt })

        // The override code is the one generated for this count, read from the single
        // generatedCodes record.
        typeIn(main, R.id.ldVerifyOverrideCode, records("generatedCodes").single().get("code").asString)
        typeIn(main, R.id.ldVerifyManagerNote, "Recounted with the manager")
        tap(main, R.id.ldVerifyNextBtn)
        waitScreen(main, "LdUpdateFragment")
        // Reads every package's delivery quantity on the current destination, so it sees any edit
        // the update screen makes to the stop.
        fun stopCounts() = RouteFragment.destination!!.orders.flatMap { o -> o.orderPackages.map { it.deliveryQuantity } }
        val before = stopCounts()
        // The copy control is looked up as nullable, so rows without it are skipped.
        main.currentFragment()!!.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.ldUpdatesExpandableList)
            .rows().forEach { it.findViewById<View?>(R.id.childCheckItemCopy)?.performClick() }
        tap(main, R.id.ldUpdatesCancelBtn)
        waitScreen(main, "LdVerifyFragment")
        assertEquals(before, stopCounts())
    }
}
