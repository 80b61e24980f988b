/*
 * Logs in, puts the backend into outage so calls fail with 500, and drives route selection and the
 * stops refresh in turn. It checks that the session survives until two untagged failures come back
 * to back.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SessionRulesTest : AppTest() {
    /** J40: two untagged 500s in a row log out; any other answer between them, GetStops' tagged 500 too, starts the count again. */
    @Test
    fun onlyTheSecond500InARowLogsOut() {
        val main = logInLaboratory()
        openRoute(main)
        val login = LoginPreferences.getInstance(app)
        // Takes the toast count, runs the action and waits for a new toast, so each failed call
        // has been handled before the next one starts.
        fun answered(what: String, call: () -> Unit) = ShadowToast.shownToastCount().let { n -> call(); waitTicking(what) { ShadowToast.shownToastCount() > n } }
        fun selectRoute() = answered("routes answered") { openMenu(main, app.getString(R.string.select_route), "SelectRouteFragment") }
        server.backend.outage = true
        // First untagged 500; the refresh then gets the tagged one, so the select-route failure
        // after it counts as the first again.
        selectRoute()
        openMenu(main, app.getString(R.string.route), "RouteFragment")
        answered("stops answered") { shadowOf(main).clickMenuItem(R.id.action_refresh) }
        selectRoute()
        assertTrue(login.loggedIn)
        assertNull(shadowOf(main).peekNextStartedActivity())
        openMenu(main, app.getString(R.string.route), "RouteFragment")
        // The second untagged 500 in a row, since going back to the route screen gave no answer
        // that restarted the count.
        selectRoute()
        waitTicking("forced logout") { shadowOf(main).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertTrue(!login.loggedIn && main.isFinishing)
    }
}
