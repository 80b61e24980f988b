package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.Embedded
import androidx.room.Relation
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.enum_.DestinationType

/**
 * Data class to hold the route and its destinations.
 *
 * @property route The route entity.
 * @property destinations The list of destinations associated with the route.
 */
data class RouteToDestinations(
    @SerializedName("route") @Embedded
    val route: RouteEnt,

    @SerializedName("destinations")
    @Relation(entity = DestinationEnt::class, parentColumn = "route_id", entityColumn = "destination_route_id")
    var destinations: List<DestinationToOrders>?,
) {
    /**
     * Get the stops of the route, grouped by contact.
     *
     * @return The stops of the route, or null if there are no destinations.
     */
    val stops: RouteEnt?
        get() {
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
