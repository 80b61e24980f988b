/*
 * Tests the refresh done when the driver returns to the dashboard. After login the server is
 * changed: a minimum version of 240, new speech content, and the ClockIn cached-request setting
 * made CRITICAL with priority 0. A first visit with a fresh profile must keep the stored values.
 * After ageProfile, the same visit fetches all three again and shows the update warning, whose
 * button opens the store page for this package.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.Intent
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.ageProfile
import com.lantetor.sprinthub.driverapp.support.db
import com.lantetor.sprinthub.driverapp.support.dialogMessage
import com.lantetor.sprinthub.driverapp.support.editTenant
import com.lantetor.sprinthub.driverapp.support.openMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * J13: back on the dashboard with a profile older than 5 minutes, the app fetches the profile, the cached-request
 * settings and the speech templates again; a server minimum version above the app's brings the update warning.
 */
class J13DashboardRefreshTest : AppTest() {
    @Test
    fun staleProfileIsRefreshedAndANewerMinimumVersionWarns() {
        val main = logInStandard()
        // Editing after login leaves the stored copies with the old values, so any change seen
        // later can only come from a refresh.
        editTenant("FRESH") { it.getAsJsonArray("mobileAppVersions")[0].asJsonObject.addProperty("minimumVersion", 240) }
        server.backend.edit { s ->
            s.getAsJsonArray("textToSpeech")[0].asJsonObject.addProperty("content", "Route done")
            // first throws if no ClockIn setting exists, so the test depends on the seeded server
            // data having one.
            s.getAsJsonArray("cachedRequestSettings").map { it.asJsonObject }.first { it.get("apiRequestCode").asString == "ClockIn" }
                .apply { addProperty("type", "CRITICAL"); addProperty("priority", 0) }
        }
        val dashboard = app.getString(R.string.dashboard)
        val profile = app.getString(R.string.profile)
        // A lambda, so each call reads the priority from the local database again and sees the
        // latest refresh.
        val clockIn = { db { getCachedSettings() }.first { it.apiRequestCode == "ClockIn" }.priority }

        // a fresh profile: the dashboard keeps the stored data
        openMenu(main, profile, "ProfileFragment")
        openMenu(main, dashboard, "DashboardFragment")
        settle()
        // No dialog and the old priority of 5 show that the fresh profile fetched nothing.
        assertNull(dialogMessage())
        assertEquals(5, clockIn())

        // ageProfile backdates the stored profile so that the next dashboard visit treats it as
        // stale.
        ageProfile()
        openMenu(main, profile, "ProfileFragment")
        openMenu(main, dashboard, "DashboardFragment")
        waitUntil("update warning") { dialogMessage() == app.getString(R.string.app_outdated_message) }
        // Priority 0 and the "Route done" speech content show that both lists were stored again
        // from the server.
        assertEquals(0, clockIn())
        assertEquals("Route done", db { getTextToSpeechSettings() }.first { it.code == "DELIVERY_COMPLETED" }.content)
        clickDialog()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The expected link is the app_link_local_store string formatted with this app's package
        // name.
        assertEquals(app.getString(R.string.app_link_local_store).format(app.packageName), store.dataString)
    }
}
