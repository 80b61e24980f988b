package com.lantetor.sprinthub.driverapp.jobs

import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.openMenu
import com.lantetor.sprinthub.driverapp.support.settingsRow
import com.lantetor.sprinthub.driverapp.support.toastText
import com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J35: the drawer's "Settings" lists the editable rows (voice, printer, print orientation) and the tenant's read-only values. */
class J35SettingsTest : AppTest() {
    @Test
    fun settingsRowsToggleOpenThePrinterListOrAreReadOnly() {
        val main = logInStandard()
        openMenu(main, app.getString(R.string.settings), "SettingsFragment")
        val list = main.findViewById<ListView>(R.id.settingsList)
        waitUntil("settings listed") { (list.adapter?.count ?: 0) > 0 }
        fun row(title: String): View = list.adapter.getView((0 until list.adapter.count).first {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.settingsTitle).text == title }, null, list)
        fun value(title: String) = row(title).findViewById<TextView>(R.id.settingsValue).text.toString()
        fun tap(title: String) = settingsRow(main, title)
        val titles = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.settingsTitle).text.toString() }
        assertEquals(listOf(app.getString(R.string.voice_notification), "Connect to printer", "Print horizontal orientation"), titles.take(3))
        assertFalse(app.getString(R.string.show_incident_report) in titles)

        val voice = app.getString(R.string.voice_notification)
        assertEquals(app.getString(R.string.enabled), value(voice))
        tap(voice)
        assertEquals(app.getString(R.string.disabled), value(voice))
        tap("Print horizontal orientation")
        val prefs = SettingsPreferences.getInstance(app)
        assertEquals(listOf(false, false), listOf(prefs.voiceNotificationEnabled, prefs.printerOrientation))

        val token = app.getString(R.string.token_refresh)
        assertEquals("60 " + app.getString(R.string.minutes), value(token))
        tap(token)
        assertEquals(app.getString(R.string.is_for_view_only).format(token), toastText())

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        tap("Connect to printer")
        assertNotNull(main.supportFragmentManager.findFragmentByTag("PrintersFragment"))
    }
}
