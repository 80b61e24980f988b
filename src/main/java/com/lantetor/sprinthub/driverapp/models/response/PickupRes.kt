/*
 * Pickup result for a route and vehicle; every field is nullable, so callers must null-check.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class PickupRes(
    val routeId: Int?,
    val sortOrder: Int?,
    val vehicleId: Int?,
    val isDeparted: Boolean?,
    val hasPickupError: Boolean?,
    val pickupErrorMessage: String?
)
