/*
 * Fetches the vehicle checklist from the test server, stores it through GetChecklist's local copy
 * and reads it back, then checks how isRequired is derived and how a required group counts and
 * saves answers. fetch converts each response item to a VehicleChecklistEnt, keep waits for
 * setLocal's completion callback and kept reads the stored list, so they run in that order. The
 * tenant is edited first to add an item whose isRequired is JSON null, and later to clear the
 * list, showing the kept copy is replaced rather than merged.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle.GetChecklist
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.response.GetChecklistRes
import com.lantetor.sprinthub.driverapp.models.response.VehicleChecklistGroup
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test

/** The vehicle checklist J16 fetches and J17 gates on: which items are required, what is kept for offline use, what is sent. */
class ChecklistRulesTest : AppTest() {
    /**
     * The !! on data and result make a failed fetch throw here rather than yield an empty list.
     */
    private fun fetch(): List<VehicleChecklistEnt> = awaitCall<ApiResult<ApiResponse<GetChecklistRes>>>("checklist") { GetChecklist.execute(app, it) }
        .data!!.result!!.items.map { it.toVehicleChecklistEnt() }
    private fun keep(list: List<VehicleChecklistEnt>) = awaitCall<Unit>("kept") { d -> GetChecklist.setLocal(app, list) { d(Unit) } }
    private fun kept() = awaitCall<List<VehicleChecklistEnt>>("read") { GetChecklist.local(app, it) }

    @Test
    fun requiredItemsFollowTheServersFlagAndUnansweredOnesAreSentAsNotDone() {
        editTenant("NLAB") { t ->  // an item whose flag the server leaves out
            t.getAsJsonArray("checklist").add(JsonObject().apply { addProperty("id", 4); addProperty("code", "KIT"); addProperty("description", "First aid kit"); add("isRequired", JsonNull.INSTANCE) })
        }
        session("lab.driver", "LabDriver#1")
        keep(fetch())
        val items = kept()
        // KIT had a null flag and comes back required, so a missing flag counts as true; COOLER is
        // the only item the server marks false.
        assertEquals(mapOf("TIRES" to true, "LIGHTS" to true, "COOLER" to false, "KIT" to true), items.associate { it.code to it.isRequired })

        // Three items are required, TIRES, LIGHTS and KIT; answering two leaves the third
        // unanswered.
        val required = VehicleChecklistGroup(true, items.filter { it.isRequired })
        required.items[0].isPassed = true
        required.items[1].isPassed = false
        // Only passed items count: one true, one false and one unanswered give 1 of 3.
        assertEquals("1/3", required.total(app))
        // An unanswered item saves the same as a failed one, with isDone false.
        assertEquals(listOf(true, false, false), required.items.map { it.toSaveChecklist(1001, 201).isDone })

        // An empty array on the server means the next keep stores an empty list.
        editTenant("NLAB") { t -> t.add("checklist", JsonArray()) }  // the tenant drops its checklist: the kept copy empties too
        keep(fetch())
        assertEquals(emptyList<VehicleChecklistEnt>(), kept())
    }
}
