/*
 * Checks how the offline request queue drains once the network returns. The test cuts the network,
 * enqueues several requests of different kinds and priorities, restores it and ticks until the
 * queue loop has sent them, then inspects the server's records and the cache table. A second round
 * puts a request that stays failed ahead of an optional event, to show the failure holds the head
 * of the queue and keeps what follows waiting.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockIn
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.GenerateEtaErrorCode
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.api.endpoints.user_event.CreateUserEvent
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.request.*
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Test

class CacheQueueRulesTest : AppTest() {
    /**
     * J39: a sent request is done on OK, when OPTIONAL, or on "still clocked in"; done CRITICAL rows stay flagged,
     * the others are removed. Any other failure is kept and stops the pass, so what follows waits.
     */
    @Test
    fun doneAndKeptRules() {
        val main = logInLaboratory()
        // Being clocked in is what makes the ClockIn enqueued below come back refused.
        departLab(main)  // clocked in
        val now = DateUtils.currentUtc(app)
        fun event(value: String) = CreateUserEventReq("VIEW_WILL_CALL", value, now, null, null)
        // With the network off, every enqueue below is only stored, so all four are sent in the
        // same pass.
        network(false)
        SetStatusForOrders.enqueue(app, listOf(SetStatusForOrdersReq(listOf(SetStatusForOrdersItem(null, null, 4001, 3, now)))))
        ClockIn.enqueue(app, ClockReq(now, DateUtils.getTimeZoneId())) {}
        // saveRequest may return null, hence listOfNotNull; CachingRequest.enqueue then takes
        // whatever was stored.
        CachingRequest.enqueue(app, listOfNotNull(CreateVehicleLocationReq(Geocode(0.0, 0.0), 0f, now, 999, 1001, 60).saveRequest(app)))
        CreateUserEvent.enqueue(app, event("first"), CachedPriorityType.OPTIONAL)
        // Lets the stores finish before the network returns, so nothing goes out early.
        settle(200)
        network(true)
        fun sentEvents() = records("events").filter { it.get("code").asString == "VIEW_WILL_CALL" }.map { it.get("value").asString }
        // An empty queue and a recorded event together mark the end of the pass.
        waitTicking("first queue done") { db { getCacheFirstWithPriorityByUserId() }.isEmpty() && sentEvents().isNotEmpty() }
        assertEquals(listOf(3), records("statusChanges").map { it.getAsJsonArray("items")[0].asJsonObject.get("orderStatusTypeId").asInt })
        assertEquals(1, records("timeSheets").size)  // the refused clock-in counts as done
        // Of the four rows only the status change remains, with flag 1: the done CRITICAL row
        // stays flagged while the others are removed.
        assertEquals(listOf("/api/services/app/Order/SetStatusForOrders" to 1), db { getAllCache() }.map { it.endPoint to it.flag })

        network(false)
        // Enqueued before the second event so that its failure sits ahead of it in the queue.
        GenerateEtaErrorCode.enqueue(app, GenerateEtaErrorCodeReq(999, 3, null, null, now)) {}
        CreateUserEvent.enqueue(app, event("second"), CachedPriorityType.OPTIONAL)
        settle(200)
        network(true)
        // Ticking 4.5 s covers two passes, so the kept failure is retried and still blocks the
        // event behind it.
        tickFor(4_500)  // two passes of the queue loop
        assertEquals(listOf("first"), sentEvents())
        val queue = db { getCacheFirstWithPriorityByUserId() }
        assertEquals("GenerateEtaErrorCode", queue.first().apiRequestCode)
        // count rather than any: the second event is stored exactly once, not duplicated by the
        // repeated passes.
        assertEquals(1, queue.count { "second" in it.dataBody })
    }
}
