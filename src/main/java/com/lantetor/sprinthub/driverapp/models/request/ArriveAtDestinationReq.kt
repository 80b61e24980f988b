/*
 * Carries the route id, destination id and time for arriving at a destination.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class ArriveAtDestinationReq(
    val routeId: Int,
    val destinationId: Int,
    val time: String
)
