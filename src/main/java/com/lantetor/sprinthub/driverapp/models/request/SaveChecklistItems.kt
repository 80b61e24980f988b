/*
 * Holds one checklist entry; route, vehicle and done flag are mutable.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class SaveChecklistItems(
    val vehicleChecklistId: Int,
    var routeId: Int,
    var vehicleId: Int,
    var isDone: Boolean
)
