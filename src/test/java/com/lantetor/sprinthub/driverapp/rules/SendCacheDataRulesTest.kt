/*
 * Turns on SendCacheDataEnabled for the laboratory tenant and queues moves while offline. Once
 * back online, it checks the single cacheData record against the request file stored on the phone.
 * It then checks that a later move stays queued while the send interval runs.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.google.gson.JsonParser
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SendCacheDataRulesTest : AppTest() {
    /** J39 with SendCacheDataEnabled: the queue goes as one base64 requests.txt at most every 5 minutes; what is queued meanwhile waits for the next file. */
    @Test
    fun queueGoesAsOneFileAndLaterRequestsWait() {
        editTenant("NLAB") { it.getAsJsonObject("appSettings").addProperty("SendCacheDataEnabled", true) }
        val main = logInLaboratory()
        departLab(main)
        network(false)
        // Each step adds 60 m north of the depot, so the two fixes are 60 m and 120 m out.
        for (i in 1..2) locate(main, LAB_DEPOT.second + north(60.0 * i), LAB_DEPOT.third)
        network(true)
        waitTicking("file sent") { records("cacheData").isNotEmpty() }
        val results = records("cacheData").single().getAsJsonArray("results").map { it.asJsonObject }
        assertTrue(results.all { it.get("success").asBoolean })
        // The file's text is wrapped in brackets to parse it as one JSON array with one element
        // per request, and its api names must match the results in the same order.
        val file = JsonParser.parseString("[" + File(StringUtils.requestPath(app)!!).readText() + "]").asJsonArray
        assertEquals(results.map { it.get("api").asString }, file.map { it.asJsonObject.get("api").asString })
        assertEquals(listOf("CreateUserEvent", "CreateUserEvent", "CreateVehicleLocation", "CreateVehicleLocation", "SetStatusForOrdersTransit", "SetStatusForOrdersTransit"),
            results.map { it.get("api").asString }.sorted())
        assertEquals(2, records("vehicleLocations").size)

        locate(main, LAB_DEPOT.second + north(180.0), LAB_DEPOT.third)
        waitTicking("log queued") { db { getCacheFirstWithPriorityByUserId() }.any { it.apiRequestCode == "CreateVehicleLocation" } }
        tickFor(4_500)  // passes of the loop within the 5 minutes
        assertEquals(1, records("cacheData").size)
        // The move to 180 m left its location log and its transit status in the queue, the status
        // under the code SetStatusForOrders_Transit.
        assertEquals(listOf("CreateVehicleLocation", "SetStatusForOrders_Transit"), db { getCacheFirstWithPriorityByUserId() }.map { it.apiRequestCode })
    }
}
