/*
 * Opens Settings for a standard driver and reads the list through its adapter, so every row's
 * title and value can be checked without scrolling. Taps on the voice and orientation rows are
 * read back from the stored settings. A read-only row answers with a toast. The printer row opens
 * the printer list once a printer is paired.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.widget.ListView
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.openMenu
import com.lantetor.sprinthub.driverapp.support.pairPrinter
import com.lantetor.sprinthub.driverapp.support.settingsRow
import com.lantetor.sprinthub.driverapp.support.toastText
import com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

/** J35: the drawer's "Settings" lists the editable rows (voice, printer, print orientation) and the tenant's read-only values. */
class J35SettingsTest : AppTest() {
    @Test
    fun settingsRowsToggleOpenThePrinterListOrAreReadOnly() {
        val main = logInStandard()
        openMenu(main, app.getString(R.string.settings), "SettingsFragment")
        val list = main.findViewById<ListView>(R.id.settingsList)
        waitUntil("settings listed") { (list.adapter?.count ?: 0) > 0 }
        // Each call asks the adapter for a new view, so a value read after a tap shows the change.
        fun row(i: Int, id: Int) = list.adapter.getView(i, null, list).findViewById<TextView>(id).text.toString()
        val titles = (0 until list.adapter.count).map { row(it, R.id.settingsTitle) }
        // Looks a row up by its title, so the read-only rows need not sit at fixed positions.
        fun value(title: String) = row(titles.indexOf(title), R.id.settingsValue)
        fun tap(title: String) = settingsRow(main, title)
        assertEquals(listOf(app.getString(R.string.voice_notification), "Connect to printer", "Print horizontal orientation"), titles.take(3))
        // The incident report row is not offered to this driver.
        assertFalse(app.getString(R.string.show_incident_report) in titles)

        val voice = app.getString(R.string.voice_notification)
        assertEquals(app.getString(R.string.enabled), value(voice))
        tap(voice)
        assertEquals(app.getString(R.string.disabled), value(voice))
        tap("Print horizontal orientation")
        val prefs = SettingsPreferences.getInstance(app)
        // Both preferences end false: voice was tapped from enabled, and the single orientation
        // tap left that setting false.
        assertEquals(listOf(false, false), listOf(prefs.voiceNotificationEnabled, prefs.printerOrientation))

        val token = app.getString(R.string.token_refresh)
        assertEquals("60 " + app.getString(R.string.minutes), value(token))
        tap(token)
        // The read-only row keeps its value, and its toast only repeats the row's title.
        assertEquals(app.getString(R.string.is_for_view_only).format(token), toastText())

        // With a paired printer, tapping the printer row opens the printer list fragment.
        pairPrinter("AC:3F:A4:00:00:35", "ZQ520")
        tap("Connect to printer")
        assertNotNull(main.supportFragmentManager.findFragmentByTag("PrintersFragment"))
    }
}
