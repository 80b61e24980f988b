/*
 * Supplies the notification for a foreground service. It is reached through a per-Context
 * singleton built by SingletonHolder from the private constructor. Each read of notification
 * builds a new, ongoing, low-priority notification. Tapping it opens SetupActivity.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity

class ForegroundNotif private constructor(val context: Context) {
    val notification: Notification
        get() {
            val notificationIntent = Intent(context, SetupActivity::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeat reads reuse one PendingIntent
            // and refresh its extras rather than make a new one.
            val contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = NotificationCompat.Builder(context)
                .setContentTitle("CourierPilot")
                .setContentText("Services are running")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker("Location service running")

            // On Android 8.0 (API 26) and later a notification is posted to a channel, named here
            // by its id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("channel_01")

            return builder.build()
        }

    companion object : SingletonHolder<ForegroundNotif, Context>(::ForegroundNotif)
}
