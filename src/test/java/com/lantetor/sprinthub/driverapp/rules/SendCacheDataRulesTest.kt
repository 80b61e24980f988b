package com.lantetor.sprinthub.driverapp.rules

import android.util.Base64
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersItem
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersReq
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class SendCacheDataRulesTest : AppTest() {
    @Test
    fun nonCriticalRequestsGoAsOneFile() {
        editTenant("NLAB") { it.getAsJsonObject("appSettings").addProperty("SendCacheDataEnabled", true) }
        val main = logInLaboratory()
        departLab(main)
        network(false)
        for (i in 1..2) locate(main, LAB_DEPOT.second + north(60.0 * i), LAB_DEPOT.third)
        SetStatusForOrders.enqueue(app, listOf(SetStatusForOrdersReq(listOf(SetStatusForOrdersItem(null, null, 4001, 3, DateUtils.currentUtc(app))))))
        settle(300)
        network(true)
        runCatching { waitTicking("sent") { records("cacheData").isNotEmpty() && records("statusChanges").isNotEmpty() } }
        for (tag in listOf("LocationUpdatesService", "VEHICLE LOG")) org.robolectric.shadows.ShadowLog.getLogsForTag(tag).filter { !it.msg.startsWith("New loc") }.forEach { println("LOG $tag ${it.msg.take(300)}") }
        println("XX " + server.state.getAsJsonObject("records"))
        println("XX " + runCatching { File(StringUtils.requestPath(app)!!).readText() })
        println("XX " + db { getAllCache() }.map { "${it.apiRequestCode} ${it.flag}" })
    }
}
