package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J40SessionTest : AppTest() {
    @Test
    fun tokenIsRefreshedRenewedAfter401AndSecond500LogsOut() {
        val main = logInLaboratory()
        departLab(main)
        val login = LoginPreferences.getInstance(app)
        val first = login.authToken
        login.loginTime = System.currentTimeMillis() - 61 * 60_000  // logged in 61 minutes ago
        waitTicking("token refreshed") { login.authToken != first }
        println("XX refreshed ${login.authToken} valid=${server.backend.userOf("Bearer " + login.authToken)}")
        val second = login.authToken
        server.backend.revokeTokens()
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        waitTicking("token renewed after 401") { login.authToken != second }
        println("XX renewed ${login.authToken} valid=${server.backend.userOf("Bearer " + login.authToken)} toast=${toastText()}")
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        tickFor(2000)
        println("XX toast=${toastText()} ${screen(main)}")
        server.backend.outage = true
        openMenu(main, app.getString(R.string.select_route), "SelectRouteFragment")
        tickFor(1000)
        println("XX toast=${toastText()} ${screen(main)} loggedIn=${login.loggedIn}")
        openMenu(main, app.getString(R.string.route), "RouteFragment")
        openMenu(main, app.getString(R.string.select_route), "SelectRouteFragment")
        tickFor(2000)
        println("XX toast=${toastText()} ${screen(main)} loggedIn=${login.loggedIn} finishing=${main.isFinishing} next=${shadowOf(main).peekNextStartedActivity()}")
        for (tag in listOf("LoginPreferences")) org.robolectric.shadows.ShadowLog.getLogsForTag(tag).forEach { println("LOG $tag ${it.msg}") }
    }
}
