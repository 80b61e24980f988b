/*
 * Links a container and its quantity to a route destination; every field is nullable.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class DestinationContainer(
    val tenantId: Int?,
    val routeId: Int?,
    val destinationId: Int?,
    val containerId: Int?,
    val container: ContainersItem?,
    val quantity: Int?,
    val orderStatusType: Int?,
    val time: String?,
    val geoCodeId: Int?
)
