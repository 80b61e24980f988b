/*
 * Takes a lab route from the depot to the lab with four orders picked up and enters counts on the
 * blind count screen. The count helper waits for the screen and for one list row per value, fills
 * each row's quantity field in order and taps Next. Two wrong tries show the remaining count
 * falling across a cancel and a second arrival; the third matches and the flow goes on through the
 * details screen.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.widget.EditText
import android.widget.ListView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J33: every row must match its expected total (blank counts as 0); wrong tries are kept per stop until the limit. */
class LabBlindCountRulesTest : AppTest() {
    private fun count(main: MainActivity, vararg n: String) {
        waitScreen(main, "LdQuantitiesFragment")
        val rows = main.currentFragment()!!.requireView().findViewById<ListView>(R.id.ldQuantitiesList)
        // Rows are laid out asynchronously; filling them before childCount matches would miss
        // some.
        waitUntil("count rows") { rows.childCount == n.size }
        n.forEachIndexed { i, v -> rows.getChildAt(i).findViewById<EditText>(R.id.itemQtyInp).setText(v) }
        tap(main, R.id.ldQuantitiesNextBtn)
    }

    @Test
    fun countMustMatchAndTriesSurviveLeavingTheScreen() {
        labOrders("PICKED_UP", 4001, 4002, 4003, 4004) // expected: 3 specimen bags, 3 cooler boxes, 1 slide folder
        val main = logInLaboratory()
        departLab(main)
        arriveAt(main, LAB_LAB)
        // The blank third row counts as 0 against the expected 1, so the count fails.
        count(main, "3", "3", "")
        waitUntil("first try refused") { dialogMessage() == app.getString(R.string.blind_count_incorrect).format("2") }
        clickDialog()
        // Cancelling and arriving again does not reset the tries: the next refusal says 1.
        tap(main, R.id.ldQuantitiesCancelBtn)
        waitScreen(main, "RouteFragment")
        arriveAt(main, LAB_LAB)
        count(main, "3", "2", "1")
        waitUntil("second try refused") { dialogMessage() == app.getString(R.string.blind_count_incorrect).format("1") }
        clickDialog()
        count(main, "3", "3", "1")
        waitScreen(main, "LdDetailsFragment")
        tap(main, R.id.ldDetailsDNextBtn)
        // The verifier name is required before the details screen lets the flow continue.
        assertEquals(app.getString(R.string.please_enter_verifier), toastText())
        typeIn(main, R.id.DoVerifiedInp, "Priya Shah")
        tap(main, R.id.ldDetailsDNextBtn)
        waitScreen(main, "LdSummaryFragment") // a matching count needs no photo
        // No blindCounts record exists at this point, whether from the failed tries or the
        // matching one.
        assertTrue(records("blindCounts").isEmpty())
    }
}
