/*
 * Carries the stops response for one route and converts it into a local RouteEnt. toRouteEnt
 * checks the required ids, tags each of the three destination lists with the route id and a
 * list-type value, and reports a rejected response to Firebase Analytics. groupByContact rewrites
 * destinations in place, so it changes this object instead of building a copy.
 */
package com.lantetor.sprinthub.driverapp.models.response

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.enum_.DestinationType
import com.lantetor.sprinthub.driverapp.models.enum_.forDelivery
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteTypeEmbedded

data class GetStopsRes (
        val id: Int?,
        val routeTemplateName: String?,
        val loadDate: String?,
        val locationId: Int?,
        val vehicleId: Int?,
        val departure: String?,
        val timezone: String?,
        val mobileTimezone: String?,
        @SerializedName("destinations") var destinations: List<DestinationRes>,
        @SerializedName("forConfirmation") val forConfirmation: List<DestinationRes>,
        @SerializedName("cancelled") val cancelled: List<DestinationRes>?,
        @SerializedName("routeType") val routeType: RouteTypeEmbedded?
    ) {

    fun toRouteEnt(context: Context): RouteEnt? {
        // A missing id, routeTemplateName or vehicleId yields null, while locationId and the time
        // fields may stay null; a missing cancelled list becomes empty.
        val routeEnt = if (id != null && routeTemplateName != null && vehicleId != null) {
            val destinationType = DestinationType.DESTINATIONS.value
            val forConfirmationType = DestinationType.FOR_CONFIRMATION.value
            val cancelledType = DestinationType.CANCELLED.value
            // Because map is inline, a return null inside any lambda leaves toRouteEnt at once
            // with null, so one unconvertible destination drops the whole route.
            RouteEnt(
                id = id,
                locationId = locationId,
                routeTemplateName = routeTemplateName,
                vehicleId = vehicleId,
                loadDate = loadDate,
                departure = departure,
                timezone = timezone,
                mobileTimezone = mobileTimezone,
                destinations = destinations.map { it.toDestinationEnt(id, destinationType) ?: return null},
                forConfirmation = forConfirmation.map { it.toDestinationEnt(id, forConfirmationType) ?: return null },
                cancelled = cancelled?.map { it.toDestinationEnt(id, cancelledType) ?: return null } ?: listOf(),
                routeType = routeType
            )
        } else null
        // Logs the request name, route id and the whole response's toString under
        // api_response_incorrect_format.
        if (routeEnt == null) {
            val bundle = bundleOf("request" to "getStops",
                    "id" to id,
                    "data" to this.toString())
            FirebaseAnalytics.getInstance(context).logEvent("api_response_incorrect_format", bundle)
        }
        return routeEnt
    }

    // Merges destinations with the same contact and ETA, then moves for-delivery stops
    // right after the last stop of the same contact.
    private fun groupByContact(): GetStopsRes {
        // groupBy keeps keys in first-seen order, so the merged list follows where each (contact,
        // etaStart) pair first appears.
        val groupedOrders = destinations.groupBy { Pair(it.contact, it.etaStart) }
        val newDestinations = mutableListOf<DestinationRes>()
        for (orders in groupedOrders.values) {
            val newOrders = mutableListOf<OrderRes>()
            orders.forEachIndexed { i, destination ->

                newOrders.addAll(destination.orders)
                // Only the group's last destination survives and holds all the group's orders in
                // their original order, e.g. A[1] and B[2] with equal contact and ETA become B[1,
                // 2].
                if (i == orders.lastIndex) {
                    destination.orders = newOrders
                    newDestinations.add(destination)
                }
            }
        }

        // A stop counts as for-delivery by its first order's status code; a stop without orders
        // never does.
        val destinationsWithPickup = newDestinations.filter { destination ->
            destination.orders.firstOrNull()?.status?.code in forDelivery
        }
        newDestinations.removeAll(destinationsWithPickup)

        destinationsWithPickup.forEach { destination ->
            val index = newDestinations.indexOfLast { it.orders.firstOrNull()?.contact == destination.contact }
            if (index >= 0) {
                newDestinations.add(index + 1, destination)
            } else {
                newDestinations.add(destination)
            }
        }
        destinations = newDestinations
        return this
    }
}
