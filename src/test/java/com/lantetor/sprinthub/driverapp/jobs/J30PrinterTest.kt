/*
 * Sets up a printer from Settings while Bluetooth is off. The app asks for the system's enable
 * request. The test switches the shadow adapter on and returns RESULT_OK, and tapping the row
 * again lists the paired printer. Toggling that row connects the printer. The settings rows then
 * show its name and, after the orientation row is tapped, Disabled. The dashboard's profile image
 * sends a test print whose label data must reach the printer.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.PrintersFragment
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J30: Settings turns Bluetooth on, discovers and connects the Zebra printer, switches the orientation; J13's test print reaches it. */
class J30PrinterTest : AppTest() {
    @Test
    fun printerSetupOrientationAndTestPrint() {
        pairPrinter(MAC, "ZQ520 Dock")
        // Starting with the adapter off makes the power-off prompt appear.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val main = logInStandard()
        openMenu(main, app.getString(R.string.settings), "SettingsFragment")
        settingsRow(main, "Connect to printer")
        assertEquals("Bluetooth is currently powered off", dialogMessage())
        clickDialog()
        val enable = shadowOf(main).nextStartedActivityForResult
        // The enable intent must be started for a result with request code 1126.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE to 1126, enable.intent.action to enable.requestCode)
        // The adapter is turned on before the result is delivered, so the app finds it enabled
        // when handling RESULT_OK.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null)

        settingsRow(main, "Connect to printer")
        val printers = main.supportFragmentManager.findFragmentByTag(PrintersFragment.TAG) as PrintersFragment
        val list = printers.requireView().findViewById<RecyclerView>(R.id.printersList)
        // Discovery can fill the list after it opens, so the test waits for exactly one row.
        waitUntil("printer discovered") { list.adapter!!.itemCount == 1 }
        assertTrue(list.row(0).texts().containsAll(listOf("ZQ520 Dock", MAC)))
        list.row(0).findViewById<View>(R.id.printerToggle).performClick()
        assertEquals("ZQ520 Dock is connected", toastText())
        printers.requireView().findViewById<View>(R.id.printersNextBtn).performClick()
        // A short pause lets the printers screen close before the next settings row is tapped.
        settle(100)
        settingsRow(main, "Print horizontal orientation")
        // Builds each settings row's view from the adapter to read its texts; a row's last text is
        // its current value.
        val rows = main.findViewById<ListView>(R.id.settingsList).let { l -> (0 until l.adapter.count).map { l.adapter.getView(it, null, l).texts() } }
        assertEquals("ZQ520 Dock", rows.first { "Connect to printer" in it }.last())
        assertEquals(app.getString(R.string.disabled), rows.first { "Print horizontal orientation" in it }.last())

        openMenu(main, app.getString(R.string.dashboard), "DashboardFragment")
        main.click(R.id.dashboardProfileImg)
        // The label data is the assertion message, so a failure prints what reached the printer.
        assertTrue(zpl(MAC), zpl(MAC).startsWith("^XA ^LL609") && zpl(MAC).contains("^FD123\\&^FS"))
    }

    companion object { const val MAC = "AC:3F:A4:00:00:30" }
}
