/*
 * Goes through the login failures in turn: no company, empty password, a server refusal, an
 * outdated app and an unreachable server. submit fills the two fields and taps log in; each
 * server-side case is followed by clickDialog before its outcome is awaited. The outdated case
 * edits the tenant's minimum version and expects the store page to be started; the last stops the
 * test server and expects only a toast, with no activity started.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.dialogMessage
import com.lantetor.sprinthub.driverapp.support.editTenant
import com.lantetor.sprinthub.driverapp.support.toastText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** What the login screen shows for each failure its code tells apart; none of them leaves the screen. */
class LoginErrorRulesTest : AppTest() {
    private fun LoginActivity.submit(username: String, password: String) {
        type(R.id.username, username); type(R.id.password, password); click(R.id.logInBtn)
    }

    @Test
    fun eachLoginFailureShowsWhatTheCodeSays() {
        // Starting from setup with no company chosen lands on login, where submit is refused for
        // the missing company.
        val unset = startNext(start(SetupActivity::class.java)) as LoginActivity
        unset.submit("lab.driver", "LabDriver#1")
        assertEquals(app.getString(R.string.LA_err_company), toastText())

        val login = openLoginWithCompany("NLAB")
        login.submit("lab.driver", "")
        assertEquals(app.getString(R.string.LA_err_username_password), toastText())
        // The empty password is refused locally, with a toast and no dialog.
        assertNull(dialogMessage())

        login.submit("lab.driver", "wrong"); clickDialog()
        waitUntil("server's message") { toastText() == "Invalid user name or password" }

        // Raising the first version entry's minimum to 240 makes this build outdated.
        editTenant("NLAB") { t -> t.getAsJsonArray("mobileAppVersions")[0].asJsonObject.addProperty("minimumVersion", 240) }
        login.submit("lab.driver", "LabDriver#1"); clickDialog()
        waitUntil("update asked") { dialogMessage() == app.getString(R.string.LA_dialog_outdated_message) }
        clickDialog()
        // Answering the dialog starts an activity whose data is the app's store page.
        assertEquals("market://details?id=com.lantetor.sprinthub.driverapp", shadowOf(login).nextStartedActivity.dataString)

        server.stop()
        login.submit("lab.driver", "LabDriver#1"); clickDialog()
        waitUntil("network error") { toastText() == app.getString(R.string.network_error) }
        // With the server gone, login fails with a toast and starts nothing.
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
