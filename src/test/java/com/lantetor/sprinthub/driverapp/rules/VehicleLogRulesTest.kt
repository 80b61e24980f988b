/*
 * Turns off batching for the laboratory tenant, feeds five moves north of the depot, and checks
 * the distances logged and the in-transit statuses sent with them.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test

class VehicleLogRulesTest : AppTest() {
    /** J38 without batching: moves add up to the 50-m threshold, then one CreateVehicleLocation (with its in-transit status) is queued and the sum starts again. */
    @Test
    fun movesAddUpToTheThresholdAndEachLogGoesAlone() {
        editTenant("NLAB") { it.getAsJsonObject("appSettings").addProperty("BatchRequestEnabled", false) }
        val main = logInLaboratory()
        departLab(main)  // last fix at the depot
        var north = 0.0
        // The running sums are 20, 40 and 55, which logs 55 and starts again; then 30 and 60,
        // which logs 60.
        for (m in listOf(20.0, 20.0, 15.0, 30.0, 30.0)) { north += m; locate(main, LAB_DEPOT.second + north(north), LAB_DEPOT.third) }
        waitTicking("two logs sent") { records("vehicleLocations").size == 2 && records("statusChanges").size == 2 }
        assertEquals(listOf(55, 60), records("vehicleLocations").map { it.get("distance").asInt })
        assertEquals(listOf(listOf(2), listOf(2)), records("statusChanges").map { c -> c.getAsJsonArray("items").map { it.asJsonObject.get("orderStatusTypeId").asInt } })
    }
}
