package com.lantetor.sprinthub.driverapp.rules

import com.google.gson.JsonParser
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersItem
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersReq
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SendCacheDataRulesTest : AppTest() {
    /** J39 with SendCacheDataEnabled: the non-critical queue goes as one base64 requests.txt; a critical request queued among it is still sent on its own. */
    @Test
    fun nonCriticalQueueGoesAsOneFileAndCriticalAlone() {
        editTenant("NLAB") { it.getAsJsonObject("appSettings").addProperty("SendCacheDataEnabled", true) }
        val main = logInLaboratory()
        departLab(main)
        network(false)
        locate(main, LAB_DEPOT.second + north(60.0), LAB_DEPOT.third)
        SetStatusForOrders.enqueue(app, listOf(SetStatusForOrdersReq(listOf(SetStatusForOrdersItem(null, null, 4001, 3, DateUtils.currentUtc(app))))))
        settle(200)
        locate(main, LAB_DEPOT.second + north(120.0), LAB_DEPOT.third)
        network(true)
        waitTicking("file and critical request sent") { records("cacheData").isNotEmpty() && records("statusChanges").any { "\"orderStatusTypeId\":3" in it.toString() } }
        val results = records("cacheData").single().getAsJsonArray("results").map { it.asJsonObject }
        assertTrue(results.all { it.get("success").asBoolean })
        val file = JsonParser.parseString("[" + File(StringUtils.requestPath(app)!!).readText() + "]").asJsonArray
        assertEquals(results.map { it.get("api").asString }, file.map { it.asJsonObject.get("api").asString })
        assertEquals(listOf("CreateUserEvent", "CreateUserEvent", "CreateVehicleLocation", "CreateVehicleLocation", "SetStatusForOrdersTransit", "SetStatusForOrdersTransit"),
            results.map { it.get("api").asString }.sorted())
        assertEquals(2, records("vehicleLocations").size)
        waitTicking("queue done") { db { getCacheFirstWithPriorityByUserId() }.isEmpty() }
    }
}
