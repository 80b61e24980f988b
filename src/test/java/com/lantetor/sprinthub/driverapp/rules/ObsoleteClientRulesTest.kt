/*
 * Shows AppOutdatedFragment in the login container with three warnings and answers its dialogs one
 * at a time. Each step checks the message and the positive button. At the end it checks that the
 * blocking answer closes the login screen without running the continue callback.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.content.DialogInterface
import android.os.Looper
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.response.GetMobileClientWarningRes
import com.lantetor.sprinthub.driverapp.screens.login.AppOutdatedFragment
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.dialogMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** AppOutdatedFragment's reading of the warnings: NoFleet is skipped, ObsoleteClient warns below its limit and blocks at it or without one. */
class ObsoleteClientRulesTest : AppTest() {
    @Test
    fun noFleetIsSkippedBelowTheLimitWarnsAndANullLimitBlocks() {
        val login = startNext(start(SetupActivity::class.java)) as LoginActivity
        var continued = false
        // NoFleet reports 5 against a limit of 3 and would block if it were read, so a warning as
        // the first dialog shows that it was skipped. ObsoleteClient at 2 of 3 warns, and at 4
        // with a null limit it blocks.
        login.supportFragmentManager.beginTransaction().replace(R.id.loginContainer, AppOutdatedFragment.newInstance(listOf(
            GetMobileClientWarningRes("NoFleet", 5, 3), GetMobileClientWarningRes("ObsoleteClient", 2, 3), GetMobileClientWarningRes("ObsoleteClient", 4, null)
        )) { continued = true }).commitNow()
        fun shown() = dialogMessage() to (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text.toString()

        // Advances the main looper by one second so the first dialog is up before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.obsolete_limit_warning) to app.getString(R.string.next), shown())
        clickDialog()
        assertEquals(app.getString(R.string.obsolete_limit_reached) to app.getString(R.string.open_sprintdrive), shown())
        clickDialog()
        waitUntil("login closed") { login.isFinishing }
        // continued stays false because the blocking dialog ends the flow instead of handing
        // control back to the caller.
        assertFalse(continued)
    }
}
