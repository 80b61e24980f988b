/*
 * Covers four ways the main screen ends in a logout. A manual logout is refused while a CRITICAL
 * request waits in the local cache queue, and allowed once it has been sent. Two HTTP 500 answers
 * in a row force a logout. A LOG_OFF push message logs the driver out. The auto log-off countdown
 * runs for a lab driver whose vehicle has no active route. Every path ends in loggedOut, so all of
 * them must leave the same state behind.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.os.Looper
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonNull
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.SetStartTime
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.services.MyFirebaseMessagingService
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class J09LogoutTest : AppTest() {
    /**
     * All three must hold: LoginActivity was started, MainActivity is finishing, and the stored
     * login flag is false.
     */
    private fun loggedOut(main: MainActivity) {
        waitUntil("back on the login screen") { shadowOf(main).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertTrue(main.isFinishing)
        assertFalse(LoginPreferences.getInstance(app).loggedIn)
    }

    /**
     * Reads the local cache queue through the callback of CachingRequest.local; an empty list
     * means every queued request has left.
     */
    private fun pending() = awaitCallback<List<CachingRequestEnt>>("queue") { CachingRequest.local(app, it) }

    @Test
    fun manualLogoutWaitsForTheCriticalQueue() {
        val main = logInLaboratory()
        // the route start, a CRITICAL request, waits in the queue: the location service does not run yet
        awaitCallback<Unit>("start time queued") { done -> SetStartTime.enqueue(app, SetStartTimeReq(1001, 201, "2030-01-01T07:00:00.000Z")) { done(Unit) } }
        openMenu(main, app.getString(R.string.logout))
        waitUntil("refusal") { dialogMessage() == app.getString(R.string.MA_dialog_logout_failure_message) }
        clickDialog()

        startDevice(main) // location granted: the service starts and sends the queue
        // Each poll also advances the looper 2 s so that delayed sends can run. The wait needs
        // both the server record and an empty local queue.
        waitUntil("queue sent") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); records("startTimes").isNotEmpty() && pending().isEmpty() }
        openMenu(main, app.getString(R.string.logout))
        waitUntil("confirmation") { dialogMessage() == app.getString(R.string.MA_dialog_message) }
        clickDialog()
        loggedOut(main)
        // Exactly one logout record shows that the refused first attempt sent no logout to the
        // server.
        assertEquals(1, records("logouts").size)
    }

    @Test
    fun secondHttp500InARowForcesLogout() {
        val main = logInLaboratory()
        // With the outage flag set, the server answers the next requests with HTTP 500.
        server.backend.outage = true
        openMenu(main, app.getString(R.string.select_route))
        // The first 500 only sets the error flag; the next line shows the driver is still logged
        // in.
        waitUntil("first 500 counted") { LoginPreferences.getInstance(app).getErrorApiCodeFlag() }
        assertTrue(LoginPreferences.getInstance(app).loggedIn)
        // Going to the dashboard and back to select route makes a second failing request, and this
        // second 500 in a row forces the logout.
        openMenu(main, app.getString(R.string.dashboard))
        openMenu(main, app.getString(R.string.select_route))
        loggedOut(main)
        // The toast uses a custom view, so its text is read from the toastMsg view inside it.
        assertTrue(shadowOf(app).shownToasts.any { it.view?.findViewById<android.widget.TextView>(R.id.toastMsg)?.text == app.getString(R.string.please_relogin_again) })
    }

    @Test
    fun pushLogOffLogsOut() {
        val main = logInLaboratory()
        // setupService creates the messaging service under Robolectric. Calling onMessageReceived
        // directly delivers a message whose Code data is LOG_OFF, with no real push involved.
        Robolectric.setupService(MyFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("driver@fcm").addData("Code", "LOG_OFF").build())
        loggedOut(main)
    }

    @Test
    fun laboratoryDriverWithoutRouteIsLoggedOffAfterTheDelay() {
        editTenant("NLAB") { t ->
            t.getAsJsonObject("appSettings").addProperty("AutoLogOffDelay", 1)
            // A null activeRouteId leaves vehicle 201 without a route, which is the case that
            // shows the countdown.
            t.item("vehicles", 201).add("activeRouteId", JsonNull.INSTANCE)
        }
        val main = logInLaboratory()
        openMenu(main, app.getString(R.string.route))
        waitUntil("countdown shown") { main.findViewById<View>(R.id.autoLogOffView).visibility == View.VISIBLE }
        assertTrue(main.text(R.id.autoLogOffTxt), main.text(R.id.autoLogOffTxt).contains("You will be logged out in"))
        // Advancing the looper 61 s lets the countdown posted for an AutoLogOffDelay of 1 run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        loggedOut(main)
        assertEquals(1, records("logouts").size)
    }
}
