package com.lantetor.sprinthub.driverapp.models.local

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.enum_.DestinationType

/**
 * Data class to hold the route and its destinations.
 *
 * @property route The route entity.
 * @property destinations The list of destinations associated with the route.
 */
data class RouteToDestinations(
    @SerializedName("route")
    val route: RouteEnt,

    @SerializedName("destinations")
    var destinations: List<DestinationToOrders>?,
) {
    /**
     * Get the stops of the route, grouped by contact.
     *
     * @return The stops of the route, or null if there are no destinations.
     */
    fun getStops(): RouteEnt? {
        // Returns null only when destinations is null; an empty list still resets all three route
        // lists to empty and groups the route.
        return destinations
            ?.mapNotNull { it.destinationsRel }
            ?.apply {
                // Each destination lands in at most one list, by its type; types matching none are
                // dropped.
                route.destinations = filter { it.destinationType == DestinationType.DESTINATIONS.value }
                route.forConfirmation = filter { it.destinationType == DestinationType.FOR_CONFIRMATION.value }
                route.cancelled = filter { it.destinationType == DestinationType.CANCELLED.value }
            }
            ?.run { route.groupByContact() }
    }
}
