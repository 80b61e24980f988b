/*
 * Receives Firebase Cloud Messaging events for the driver app: new registration tokens and data
 * messages. A new token is saved to FirebasePreferences. When the user is logged in, it is also
 * sent to the server through SetFirebaseToken. Data messages are matched by their values. A
 * will-call value posts a high-importance notification and, like a route update, sets a
 * force-refresh message in GetStopsPreferences. A log-off value clears optional cached requests,
 * then logs out at once or flags a later logout. onCreate must run before createNotification,
 * because it fetches the NotificationManager and registers the channel.
 */
package com.lantetor.sprinthub.driverapp.utils.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.api.endpoints.firebase.SetFirebaseToken
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.request.SetFirebaseTokenReq
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.FirebasePreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.GetStopsPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences

class MyFirebaseMessagingService : FirebaseMessagingService()
{
    companion object
    {
        private const val TAG = "MyFirebaseMessagingService"
        // Fixed id, so each new will-call notification replaces the previous one instead of
        // stacking.
        private const val NOTIFICATION_ID = 2222
        private const val CHANNEL_ID = "firebase_channel"
        private const val CHANNEL_ID_HIDDEN = "firebase_channel_hidden"
    }

    private val firebasePref by lazy { FirebasePreferences.getInstance(applicationContext) }
    private val writeLog: Logger by lazy { Logger.getInstance(applicationContext) }
    private var mNotificationManager: NotificationManager? = null

    override fun onCreate()
    {
        super.onCreate()

        // Kept for createNotification. On Android O and later the channel must exist before a
        // notification can be posted on CHANNEL_ID.
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotificationManager?.createNotificationChannels(
                mutableListOf(
                    NotificationChannel(
                        CHANNEL_ID,

                        "Will call",
                        NotificationManager.IMPORTANCE_HIGH
                    )))
    }

    /**
     * The token is always stored locally first, so getFirebaseToken can return it even when no
     * user is logged in. The server is told only if LoginPreferences reports a login, and the
     * result callback does nothing.
     */
    override fun onNewToken(token: String)
    {
        super.onNewToken(token)
        writeLog.invoke(TAG, "New token = $token")
        firebasePref.token = token

        applicationContext?.let {
            if(LoginPreferences.getInstance(it).loggedIn)
                SetFirebaseToken.execute(
                    this,
                    SetFirebaseTokenReq(token)
                ) {}
        }
    }

    override fun onMessageReceived(message: RemoteMessage)
    {
        super.onMessageReceived(message)
        writeLog.invoke(TAG, "FROM: " + (message.from ?: "Not found"))

        // Only data payloads are acted on. A message that carries just a notification part is
        // logged by sender and otherwise ignored.
        if (message.data.isNotEmpty())
        {
            writeLog.invoke(TAG, "Message data : " + message.data)
            writeLog.invoke(TAG, "Message notif: " + message.notification)
            writeLog.invoke(TAG, applicationContext.packageName)

            //Background notif post always for will call
            var callFlag = false

            // containsValue scans every value of the data map, so the command is recognised under
            // any key.
            if(message.data.containsValue("RECEIVE_WILL_CALL"))
            {
                createNotification()
                callFlag = true
            }

            // A will call also forces the stops refresh, storing the updating_active_route string
            // as the refresh message.
            if(callFlag ||
                message.data.containsValue("ROUTE_UPDATE"))
            {
                //FORCE REFRESH FLAG
                writeLog.invoke(TAG, "Force refresh stops from notification")
                applicationContext?.let {
                    GetStopsPreferences.getInstance(it).forceRefreshMessage = getString(R.string.updating_active_route)
                }
            }
            // Optional cached requests are dropped first. Only if no local cached requests remain
            // afterwards is the user logged out at once; otherwise notifLogoutFlag is set and the
            // remaining cached requests are left in place.
            if(message.data.containsValue("LOG_OFF"))
            {
                writeLog.invoke(TAG, "Auto log off from notification")
                //CALL LOG OFF
                CachingRequest.removeAllByPriorityType(applicationContext,
                    CachedPriorityType.OPTIONAL.data.type) {
                    CachingRequest.local(applicationContext) { localCache ->
                        LoginPreferences.getInstance(applicationContext).let { login ->
                            if(localCache.isEmpty())
                                login.forceLogout(applicationContext)
                            else
                                login.notifLogoutFlag = true
                        }
                    }
                }
            }
        }


    }

    private fun createNotification()
    {
        val notificationBuilder =
            when {
                // Before Android O there are no channels, so high priority and default vibration
                // are set on the builder itself.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> Notification.Builder(this, CHANNEL_ID)
                else -> Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_VIBRATE)
            }
        val notification = notificationBuilder
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Please confirm will calls")
            .setSmallIcon(R.drawable.notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.sprintdrive_image_logo))
            .build()

        mNotificationManager?.notify(NOTIFICATION_ID, notification)
    }

    fun getFirebaseToken(): String?
    {
        return firebasePref.token
    }

    override fun onDeletedMessages()
    {
        super.onDeletedMessages()
    }

}
