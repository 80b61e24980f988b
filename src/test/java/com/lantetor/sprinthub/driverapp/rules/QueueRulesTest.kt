/*
 * Fills the offline request queue through each endpoint's enqueue call and reads it back in stored
 * order. start() must run first, since it fetches and saves the server's cached-request settings
 * that supply the ranks the queue sorts by. The test then changes one setting on the server,
 * fetches the settings again and queues more. Last, it clears the login and shows that nothing
 * more is queued.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.api.endpoints.cached_request_setting.GetAllCachedRequestSettings
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockIn
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.GenerateProximityCode
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.api.endpoints.user_event.CreateUserEvent
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.local.Items
import com.lantetor.sprinthub.driverapp.models.response.CachedRequestSettingsRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.request.CreateUserEventReq
import com.lantetor.sprinthub.driverapp.models.request.GenerateProximityCodeReq
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersItem
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersReq
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import org.junit.Assert.assertEquals
import org.junit.Test

/** The offline queue's order: what the route jobs queue is sent highest priority first, as the server's settings rank it. */
class QueueRulesTest : AppTest() {
    private val time = "2026-01-05T10:00:00.000Z"

    /** Logs in and stores the server's cached-request settings, as J5 does. */
    private fun start() {
        session("lab.driver", "LabDriver#1")
        // The !! on data and on result fails the test at once if the settings call comes back
        // without a body.
        val items = awaitCall<ApiResult<ApiResponse<Items<CachedRequestSettingsRes>>>>("settings") { GetAllCachedRequestSettings.execute(app, it) }.data!!.result!!
        awaitCall<Unit>("settings stored") { done -> GetAllCachedRequestSettings.setLocal(app, items) { done(Unit) } }
    }

    private fun queueArrival() {  // the proximity code and the arrival status, as a stop's arrival queues them
        awaitCall<Unit>("code") { d -> GenerateProximityCode.enqueue(app, GenerateProximityCodeReq(4002, Geocode(40.0, -83.0), time)) { d(Unit) } }
        awaitCall<Unit>("status") { d -> SetStatusForOrders.enqueue(app, listOf(SetStatusForOrdersReq(listOf(SetStatusForOrdersItem(null, null, 4002, 3, time))))) { d(Unit) } }
    }

    /**
     * Endpoints are cut after the last app/, so a row ending in app/Order/SetStatusForOrders reads
     * Order/SetStatusForOrders.
     */
    private fun queue(): List<String> = awaitCall<List<CachingRequestEnt>>("queue") { CachingRequest.local(app, it) }.map { it.endPoint.substringAfterLast("app/") }

    @Test
    fun criticalGoesFirstThenImportantThenOptionalAsTheServerRanksThem() {
        start()
        // The user event is queued first but as OPTIONAL, so it still has to end up last.
        awaitCall<Unit>("event") { d -> CreateUserEvent.enqueue(app, CreateUserEventReq("NETWORK_CONNECTED", "true", time), CachedPriorityType.OPTIONAL) { d(Unit) } }
        queueArrival()
        awaitCall<Unit>("clock in") { d -> ClockIn.enqueue(app, ClockReq(time, "UTC")) { d(Unit) } }
        // Insertion order was event, proximity code, status, clock in; the server's ranks put the
        // status first and the event last.
        assertEquals(listOf("Order/SetStatusForOrders", "Order/GenerateProximityCode", "EmployeeTimeSheet/ClockIn", "UserEvent/Create"), queue())
        // Removing by the OPTIONAL type leaves the other three rows in their order.
        awaitCall<Unit>("logout drop") { d -> CachingRequest.removeAllByPriorityType(app, CachedPriorityType.OPTIONAL.data.type) { d(Unit) } }
        assertEquals(listOf("Order/SetStatusForOrders", "Order/GenerateProximityCode", "EmployeeTimeSheet/ClockIn"), queue())

        server.backend.edit { s ->  // dispatch makes the proximity code critical; the app takes its settings again
            s.getAsJsonArray("cachedRequestSettings").map { it.asJsonObject }.first { it.get("apiRequestCode").asString == "GenerateProximityCode" }
                .apply { addProperty("type", "CRITICAL"); addProperty("priority", 0) }
        }
        // start() runs again so the edited settings are fetched and stored before the next arrival
        // is queued.
        start()
        queueArrival()
        assertEquals(listOf("Order/SetStatusForOrders", "Order/GenerateProximityCode", "Order/SetStatusForOrders", "Order/GenerateProximityCode",
            "EmployeeTimeSheet/ClockIn"), queue())
        // After the edit, three of the five queued rows come back when asking for priority 0.
        assertEquals(3, awaitCall<List<CachingRequestEnt>?>("critical") { CachingRequest.prioritiesLocal(app, arrayOf(0), it) }!!.size)

        LoginPreferences.getInstance(app).clear()  // signed out, as logout leaves it: nothing is queued
        queueArrival()
        // Still five, because neither request of this arrival was stored.
        assertEquals(5, queue().size)
    }
}
