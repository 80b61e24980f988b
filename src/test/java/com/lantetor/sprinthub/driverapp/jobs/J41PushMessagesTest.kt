/*
 * Feeds push messages straight into a messaging service built with Robolectric and checks each
 * effect. A new token is stored and sent to the driver's server record. A will-call message
 * refreshes the route and posts a high-importance notification, while a route update notifies
 * nothing. A log-off message ends the session.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.preferences.FirebasePreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.utils.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class J41PushMessagesTest : AppTest() {
    @Test
    fun messagesRefreshNotifyAndLogOff() {
        val main = logInLaboratory()
        departLab(main)
        val fcm = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Each message is handed to the service directly, and settle(200) then lets the app act on
        // it.
        fun deliver(type: String) { fcm.onMessageReceived(RemoteMessage.Builder("driver@fcm.googleapis.com").addData("type", type).build()); settle(200) }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        fcm.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", FirebasePreferences.getInstance(app).token)
        waitUntil("token sent") { serverItem("NLAB", "drivers", 11).get("firebaseToken")?.asString == "fcm-token-1" }

        // Server pushes are switched off, so the route learns of each will-call only from the
        // message delivered afterwards.
        server.backend.push = { _, _ -> }  // this server tells the driver through FCM only
        // Dispatches a will-call from the dashboard and delivers the message. It then returns to
        // the route and confirms the new-orders prompt, waiting until that fragment is gone so the
        // next call starts from a closed prompt.
        fun willCallAfter(type: String): String {
            openMenu(main, app.getString(R.string.dashboard), "DashboardFragment")
            val order = server.dispatchWillCall(1001).get("orderId").asString
            deliver(type)
            openMenu(main, app.getString(R.string.route), "RouteFragment")
            newOrders(main).findViewById<View>(R.id.newOrdersNextBtn).performClick()
            waitUntil("will-call answered") { main.supportFragmentManager.findFragmentByTag("NewOrdersFragment") == null }
            return order
        }
        willCallAfter("ROUTE_UPDATE")
        // A route update refreshes the route without posting notification 2222.
        assertNull(notifications.getNotification(2222))
        willCallAfter("RECEIVE_WILL_CALL")
        val note = notifications.getNotification(2222)
        assertEquals("Please confirm will calls", note.extras.getString(Notification.EXTRA_TEXT))
        // The notification's channel, read through the system NotificationManager, must be high
        // importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager::class.java).getNotificationChannel(note.channelId).importance)

        deliver("LOG_OFF")
        waitTicking("logged off") { shadowOf(main).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertTrue(main.isFinishing && !LoginPreferences.getInstance(app).loggedIn)
    }
}
