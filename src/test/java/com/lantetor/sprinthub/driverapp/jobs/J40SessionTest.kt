package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J40SessionTest : AppTest() {
    @Test
    fun tokenRefreshedAfterAnHourRenewedOn401AndSecond500LogsOut() {
        val main = logInLaboratory()
        departLab(main)
        val login = LoginPreferences.getInstance(app)
        fun tokenValid() = server.backend.userOf("Bearer " + login.authToken) == 11
        val first = login.authToken
        login.loginTime = System.currentTimeMillis() - 61 * 60_000  // TokenRefresh is 60 minutes
        waitTicking("token refreshed by the service") { login.authToken != first }
        assertTrue(tokenValid())

        val second = login.authToken
        server.backend.revokeTokens()
        shadowOf(main).clickMenuItem(R.id.action_refresh)  // GetStops answers 401
        waitTicking("token renewed after 401") { login.authToken != second }
        assertTrue(tokenValid())

        server.backend.outage = true
        openMenu(main, app.getString(R.string.select_route), "SelectRouteFragment")
        runCatching { waitTicking("first 500 shown") { toastText() == "An internal error occurred during your request!" } }.onFailure {
            println("XX toasts " + org.robolectric.shadows.ShadowToast.shownToastCount() + " " + screen(main) + " " + dialogMessage())
            for (tag in listOf("LoginPreferences", "BaseResponse", "RouteFragment", "SelectRouteFragment")) org.robolectric.shadows.ShadowLog.getLogsForTag(tag).forEach { l -> println("LOG $tag ${l.msg.take(200)}") }
            throw it }
        assertTrue(login.loggedIn)
        openMenu(main, app.getString(R.string.route), "RouteFragment")
        openMenu(main, app.getString(R.string.select_route), "SelectRouteFragment")
        waitTicking("forced logout") { shadowOf(main).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertTrue(main.isFinishing && !login.loggedIn && login.authToken == null)
        assertTrue(shadowOf(main.mService).isStoppedBySelf)
    }
}
