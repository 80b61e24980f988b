/*
 * Builds the app's send queue while the network is off and checks that it is sent in priority
 * order once the network returns. Twenty drive logs wait offline, along with an arrival tapped 300
 * m from the clinic and the proximity code that arrival needs. A pass of the queue loop while
 * offline sends nothing. Back online, the queue empties, and the server sees the status changes,
 * the one code, the 20 logs and the two network events.
 */
package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class J39OfflineQueueTest : AppTest() {
    @Test
    fun queueBuiltOfflineIsSentByPriorityWhenBackOnline() {
        val main = logInLaboratory()
        departLab(main)
        network(false)
        val (lat, lng) = LAB_CLINIC.second + north(1500.0) to LAB_CLINIC.third
        for (i in 0..20) locate(main, lat - north(60.0 * i), lng)  // driving towards the clinic: 20 logs, still 300 m away
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        tapStopNamed(main, LAB_CLINIC.first, R.id.routeArriveBtn)
        waitScreen(main, "ProximityWarningFragment")
        tap(main, R.id.proximityWarningProceed)  // queues the proximity code and the arrival
        waitScreen(main, "LpClinicFragment")
        tickFor(2_500)  // a pass of the queue loop while offline
        assertTrue(records("statusChanges").isEmpty() && records("vehicleLocations").isEmpty())

        network(true)
        // Finished when the priority query returns nothing and both network events, off then on,
        // have reached the server.
        waitTicking("queue drained") { db { getCacheFirstWithPriorityByUserId() }.isEmpty() && records("events").size == 2 }
        val changes = records("statusChanges").map { c -> c.getAsJsonArray("items").map { it.asJsonObject.get("orderStatusTypeId").asInt }.distinct() }
        assertEquals(listOf(listOf(2), listOf(3), listOf(2)), changes)  // critical in-transit and arrival first, then the drive's optional in-transit
        // The second change, the arrival, covers only the clinic's order 4001.
        assertEquals(listOf(4001), records("statusChanges")[1].getAsJsonArray("items").map { it.asJsonObject.get("orderId").asInt })
        assertEquals(1, records("generatedCodes").size)
        assertEquals(20, records("vehicleLocations").size)
        assertEquals(listOf("false", "true"), records("events").map { it.get("value").asString })
    }
}
