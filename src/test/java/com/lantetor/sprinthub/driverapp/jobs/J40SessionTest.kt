/*
 * Walks the session through three events: the token passing its refresh age, a 401 after the
 * tokens are revoked, and two server errors in a row. The first two must leave the driver logged
 * in with a new token that the fake backend accepts. The second 500 must end the session, open the
 * login screen and stop the service.
 */
package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class J40SessionTest : AppTest() {
    @Test
    fun tokenRefreshedAfterAnHourRenewedOn401AndSecond500LogsOut() {
        val main = logInLaboratory()
        departLab(main)
        val login = LoginPreferences.getInstance(app)
        // The token counts as valid when the backend maps it to user 11.
        fun tokenValid() = server.backend.userOf("Bearer " + login.authToken) == 11
        // Counts the toasts before the action and waits for one more, so the text returned belongs
        // to this action and not to an earlier toast.
        fun toastAfter(what: String, action: () -> Unit) = ShadowToast.shownToastCount().let { n -> action(); waitTicking(what) { ShadowToast.shownToastCount() > n }; toastText() }
        val first = login.authToken
        // 61 minutes ago, one past the refresh period, so the service's next check renews the
        // token.
        login.loginTime = System.currentTimeMillis() - 61 * 60_000  // TokenRefresh is 60 minutes
        waitTicking("token refreshed by the service") { login.authToken != first }
        assertTrue(tokenValid())

        val second = login.authToken
        server.backend.revokeTokens()
        toastAfter("refresh answered") { shadowOf(main).clickMenuItem(R.id.action_refresh) }  // GetStops answers 401
        assertTrue(login.authToken != second && tokenValid())

        server.backend.outage = true
        val error = toastAfter("first 500") { openMenu(main, app.getString(R.string.select_route), "SelectRouteFragment") }
        assertEquals("An internal error occurred during your request!", error)
        assertTrue(login.loggedIn)
        // The route screen is opened in between so that Select Route loads again and draws the
        // second 500.
        openMenu(main, app.getString(R.string.route), "RouteFragment")
        openMenu(main, app.getString(R.string.select_route), "SelectRouteFragment")
        waitTicking("forced logout") { shadowOf(main).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertTrue(main.isFinishing && !login.loggedIn && login.authToken == null)
        assertTrue(shadowOf(main.mService).isStoppedBySelf)
    }
}
