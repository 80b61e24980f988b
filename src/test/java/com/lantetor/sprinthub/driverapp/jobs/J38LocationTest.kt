/*
 * Checks the location service from the disclosure through to batched vehicle logs and device
 * events. Accepting the disclosure starts the foreground service and sends a location-enabled
 * event. After the route starts, 21 positions fed 60 m apart reach the activity's listener and the
 * stored current location, and they are sent as one batch of 20 logs. A location mode broadcast
 * and a network drop and return then add their own events.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.app.Notification
import android.content.Intent
import android.location.Location
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J38LocationTest : AppTest() {
    /**
     * The values of the server's recorded events with this code, in the order they arrived.
     */
    private fun events(code: String) = records("events").filter { it.get("code").asString == code }.map { it.get("value").asString }

    @Test
    fun serviceLogsTheDriveAfterTheDisclosure() {
        val main = logInLaboratory()
        val service = hostLocationService()
        openRoute(main)
        acceptLocationDisclosure(main)
        assertEquals(LocationUpdatesService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Services are running", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        waitTicking("permission event sent") { events("LOCATION_ENABLED") == listOf("true") }

        startRouteWithChecklist(main)
        var heard: Location? = null
        main.mLocationListener = object : MainActivity.LocationListener { override fun onNewLocation(location: Location) { heard = location } }
        val (lat, lng) = 39.9975 to -83.0071
        // 21 positions from 0 to 1200 m north; each of the 20 steps between them becomes one log
        // of 60 m.
        for (i in 0..20) locate(main, lat + north(60.0 * i), lng)
        waitTicking("batch of 20 logs sent") { records("vehicleLocations").isNotEmpty() }
        val logs = records("vehicleLocations")
        assertEquals(20, logs.size)
        assertTrue(logs.all { it.get("vehicleId").asInt == 201 && it.get("routeId").asInt == 1001 && it.get("distance").asInt == 60 })
        // The listener and the stored location both hold the last position, 20 × 60 = 1200 m
        // north.
        assertEquals(lat + north(1200.0), heard!!.latitude, 1e-9)
        assertEquals(lat + north(1200.0), LoginPreferences.getInstance(app).currentLocation!!.latitude!!, 1e-9)
        waitTicking("orders in transit") { serverItem("NLAB", "routes", 1001).item("orders", 4001).get("status").asString == "PICKUP_IN_TRANSIT" }

        app.sendBroadcast(Intent("android.location.MODE_CHANGED"))
        network(false)
        network(true)
        // The mode broadcast adds a second location event, and the network events arrive as false
        // then true.
        waitTicking("mode and network events sent") { events("NETWORK_CONNECTED") == listOf("false", "true") && events("LOCATION_ENABLED").size == 2 }
    }
}
