/*
 * Round-trips routes through GetStops.setLocal and GetStops.local, with fetchRoute supplying the
 * server's route for the signed-in driver. The tests compare stops by id together with their order
 * ids. They check that storing for another driver replaces the old rows, and that a refresh keeps
 * flags set only on the phone while dropping finished stops. They also check that a laboratory
 * pickup recorded through the DAO updates every order of its stop.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryPickupReq
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The route as GetStops stores it in the DAO and the route screen reads it back (J15 and every stop job rest on it). */
class RouteStoreRulesTest : AppTest() {
    private fun store(route: RouteEnt) = awaitCall<Unit>("route stored") { done -> GetStops.setLocal(app, route) { done(Unit) } }
    private fun stored(): RouteEnt = awaitCall<RouteEnt?>("route read") { GetStops.local(app, it) }!!
    /**
     * Pairs each stop id with its order ids in stored order, for example 12 to [4002, 4003].
     */
    private fun RouteEnt.orderIds() = destinations.map { d -> d.id to d.orders.map { it.id } }

    @Test
    fun routeComesBackWithStopsOrdersPackagesTagsAndTheWillCallAndCancelledLists() {
        session("lab.driver", "LabDriver#1")
        val willCall = server.dispatchWillCall(1001, stopId = 11).get("orderId").asInt
        store(fetchRoute())
        val route = stored()
        assertEquals(listOf(10 to listOf(), 11 to listOf(4001), 12 to listOf(4002, 4003), 13 to listOf(4004)), route.orderIds())
        assertEquals(listOf(1_000_011 to listOf(willCall)), route.forConfirmation.map { d -> d.id to d.orders.map { it.id } })
        assertEquals(listOf(2_000_011 to listOf(4005)), route.cancelled.map { d -> d.id to d.orders.map { it.id } })
        val clinic = route.destinations[1]
        assertEquals(listOf("Northside Animal Clinic", "220 Elm St", "200"), clinic.contact!!.let { listOf(it.company!!.name, it.address.addressLine1, "${it.address.maxDistance}") })
        assertEquals(listOf(1 to 2, 2 to 1), clinic.orders[0].orderPackages.map { it.packageDetails.id to it.quantity })
        assertEquals("Two bags in the fridge, one cooler at the desk.", clinic.orders[0].note!!.content)

        session("fresh.driver", "FreshDriver#1")  // the next driver on this phone: the old route's rows go
        store(fetchRoute())
        val fresh = stored()
        // Stops come back in stored order, which here puts 43 before 42, so the comparison is by
        // position and not sorted.
        assertEquals(listOf(40 to listOf(), 41 to listOf(5001), 43 to listOf(5003), 42 to listOf(5002, 5004)), fresh.orderIds())
        assertEquals(listOf("FB5002", "FB5004"), fresh.destinations[3].orders.flatMap { o -> o.orderTags.map { it.tag.name } })
        // Only the new driver's order ids remain in the orders table, none of the previous
        // driver's 4000-range orders.
        assertEquals(listOf(5001, 5002, 5003, 5004), db { selectOrders() }.map { it.id }.sorted())
    }

    @Test
    fun refreshKeepsWhatOnlyThisPhoneKnowsAndDropsFinishedStops() {
        session("fresh.driver", "FreshDriver#1")
        store(fetchRoute())
        // Marks stop 42 as seen and order 5002 as read with its tags cleared, and adds one blind
        // count try; only the phone holds these, and it does so before the server data is fetched
        // again.
        db { updateDestinationEntSeen(true, arrayOf(42)); setIsRead(arrayOf(5002)); setTagsCleared(arrayOf(5002)); incrementBlindCountTry(42) }
        editTenant("FRESH") { t -> t.item("routes", 2001).item("orders", 5003).addProperty("status", "DELIVERED") }
        store(fetchRoute())
        val route = stored()
        // Stop 43 is gone because its only order, 5003, is now delivered on the server.
        assertEquals(listOf(40, 41, 42), route.destinations.map { it.id })
        val stop = route.destinations.last()
        assertEquals(listOf(true, 1), listOf(stop.seen, stop.blindCountTries))
        // 5002 keeps its read note and cleared tag, while 5004, never marked, stays false for
        // both.
        assertEquals(listOf(true, false), stop.orders.map { it.hasReadNote })
        assertEquals(listOf(true, false), stop.orders.map { it.orderTags.single().cleared })
        assertTrue(db { selectOrders() }.none { it.id == 5003 })
    }

    @Test
    fun aLaboratoryPickupTakesEveryOrderWaitingAtItsStop() {
        session("lab.driver", "LabDriver#1")
        store(fetchRoute())
        db { createLaboratoryPickup(CreateLaboratoryPickupReq(emptyList(), Geocode(40.0512, -83.0203), emptyList(), 4002, "2026-12-14T10:00:00.000Z", null), app) }
        // The pickup names only order 4002, yet both orders at stop 12 become PICKED_UP, while the
        // orders at stops 11 and 13 stay WAITING_PICKUP.
        assertEquals(mapOf(10 to listOf(), 11 to listOf("WAITING_PICKUP"), 12 to listOf("PICKED_UP", "PICKED_UP"), 13 to listOf("WAITING_PICKUP")),
            stored().destinations.associate { d -> d.id to d.orders.map { it.status.code } })
    }
}
