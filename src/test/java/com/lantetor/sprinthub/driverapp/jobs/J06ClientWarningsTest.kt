/*
 * Tests what happens at login when the app is older than the tenant's latest version. obsoleteApp
 * edits the NLAB tenant on the server before any activity starts. logInToWarning then logs the lab
 * driver in, waits for the outdated-app fragment and lets its delayed dialog appear. Each test
 * reads the dialog's message and positive button, then clicks it. Below the limit the driver goes
 * on to MainActivity. At the limit the driver is clocked out, logged out and sent to the store,
 * and the same dialog returns on the next login.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import com.google.gson.JsonObject
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.dialogMessage
import com.lantetor.sprinthub.driverapp.support.editTenant
import com.lantetor.sprinthub.driverapp.support.records
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The stand-in counts logins of an app older than the tenant's latest version and reports them against ObsoleteClientLimit. */
class J06ClientWarningsTest : AppTest() {
    private fun obsoleteApp(limit: Int) = editTenant("NLAB") { t ->
        t.addProperty("latestAppVersion", 240)
        t.getAsJsonObject("appSettings").addProperty("ObsoleteClientLimit", limit)
        // The first driver gets an open timesheet: it has a loginTime but no logoutTime. The
        // at-limit test can then prove that the forced logout fills in logoutTime on this same
        // sheet.
        t.getAsJsonArray("drivers")[0].asJsonObject.add("timeSheet", JsonObject().apply { addProperty("id", 11001); addProperty("loginTime", "2024-01-01T06:00:00Z") })
    }

    /** Logs in on the login screen and waits for the first warning dialog (shown after a 1 s delay). */
    private fun logInToWarning(): LoginActivity {
        val login = openLoginWithCompany("NLAB")
        login.type(R.id.username, "lab.driver"); login.type(R.id.password, "LabDriver#1")
        login.click(R.id.logInBtn); clickDialog()
        waitUntil("warnings shown") { login.supportFragmentManager.findFragmentByTag("AppOutdatedFragment")?.isResumed == true }
        // Robolectric's paused main looper does not run delayed posts by itself, so the 1 s wait
        // must be idled through before the dialog exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return login
    }

    /**
     * Reads the label of the positive button on the newest dialog. The cast assumes the warning is
     * an AppCompat AlertDialog, so a platform dialog would fail the test here.
     */
    private fun button() = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text.toString()

    @Test
    fun belowTheLimitTheDriverIsWarnedAndGoesOn() {
        obsoleteApp(limit = 3)
        val login = logInToWarning()
        assertEquals(app.getString(R.string.obsolete_limit_warning), dialogMessage())
        assertEquals(app.getString(R.string.done), button())
        clickDialog()
        // The wait allows 30 s because after the warning is dismissed the login flow must still
        // finish before MainActivity is started.
        waitUntil("main screen started", 30_000) { shadowOf(login).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun atTheLimitTheDriverIsClockedOutLoggedOutAndHandedOverEveryTime() {
        // A limit of 1 is already met by the single seeded login, so the first login hits the
        // blocking message.
        obsoleteApp(limit = 1)
        val login = logInToWarning()
        assertEquals(app.getString(R.string.obsolete_limit_reached), dialogMessage())
        assertEquals(app.getString(R.string.open_sprintdrive), button())
        clickDialog()
        waitUntil("handed over") { login.isFinishing }
        // The positive button finishes LoginActivity and starts a store intent for another
        // package; dataString carries its market link.
        assertEquals("market://details?id=com.sprinttek.sprintdrive", shadowOf(login).nextStartedActivity.dataString)
        // One logout record, a logoutTime on the single seeded sheet and a false loggedIn flag
        // together show that the driver was clocked out and logged out, not only warned.
        assertEquals(1, records("logouts").size)
        assertTrue(records("timeSheets").single().get("logoutTime") != null)
        assertFalse(LoginPreferences.getInstance(app).loggedIn)

        // Logging in again brings the same blocking dialog, so reaching the limit is not undone by
        // the forced logout.
        logInToWarning()
        assertEquals(app.getString(R.string.obsolete_limit_reached), dialogMessage())
    }
}
