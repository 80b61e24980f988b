/*
 * Pairs a printer, connects it, sets the vertical layout and opens the warehouse pickup with a
 * location fix at the warehouse. The status picker that opens there is cancelled, so scans go out
 * with no status. A first scan raises a route-date warning and prints nothing, while a second
 * shows its load and prints the expected label commands; both scans reach the server without an
 * orderStatusTypeId.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.view.View
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.standard.pickup.PickupStatusModal
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Test

/** The warehouse label: its vertical layout, and no label for a scan the server flags; with no status chosen the plain Pickup is sent. */
class LabelRulesTest : AppTest() {
    @Test
    fun verticalLabelOnlyForUnflaggedScanAndPlainPickupWithoutStatus() {
        pairPrinter(MAC, "ZQ520")
        val main = logInStandard()
        startDevice(main)
        fix(FRESH_WAREHOUSE.second, FRESH_WAREHOUSE.third)
        connectPrinter(main, MAC).dismiss()
        // false selects the vertical layout the expected label below uses.
        SettingsPreferences.getInstance(app).printerOrientation = false
        openMenu(main, app.getString(R.string.pickup), "WarehouseFragment")
        val warehouse = main.currentFragment()!!
        waitUntil("status picker") { warehouse.parentFragmentManager.fragments.any { it is PickupStatusModal } }
        // Cancel on the picker leaves no status chosen, which is why the scans below carry none.
        warehouse.parentFragmentManager.fragments.first { it is PickupStatusModal }.requireView().findViewById<View>(R.id.pickupStatusCancel).performClick()

        scan(warehouse, "FB5101")
        waitUntil("date warning") { dialogMessage()?.contains("check route date") == true }
        clickDialog()
        assertEquals("2002", main.text(R.id.warehouseLoadListTxt))
        // The load is shown after the warning, but zpl is empty: nothing was printed for this
        // scan.
        assertEquals("", zpl(MAC))

        scan(warehouse, "FB5003")
        waitUntil("load shown") { main.text(R.id.warehouseLoadListTxt) == "2001" }
        // The exact text the printer received for the second scan; any change to the layout code
        // changes this string.
        assertEquals("^XA^LL812  ^LH0,50 ^FW^FO30,90 ^CF0,200 ^FB772,1,0,C ^FD001\\&^FS^FO30,290 ^CF0,40^FB772,1,0,C ^FDRN\\&^FS" +
            "^FO50,406^GB732,1,1^FS^FO30,496 ^CF0,200^FB772,1,0,C ^FD4\\&^FS^FO30,696 ^CF0,40 ^FB772,1,0,C ^FDSO\\&^FS^XZ", zpl(MAC))
        // has rather than a null check: the field is left out of the body entirely.
        assertEquals(listOf(false, false), records("warehouseScans").map { it.has("orderStatusTypeId") })
    }

    companion object { const val MAC = "AC:3F:A4:00:00:41" }
}
