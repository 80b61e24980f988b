/*
 * Plain request body with route and destination ids, a time string, a Geocode, a Containers list
 * and an order status type id.
 */
package com.lantetor.sprinthub.driverapp.models.request

import com.lantetor.sprinthub.driverapp.models.shared.Containers
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

data class SetContainersForDestinationReq(
    val routeId: Int,
    val destinationId: Int,
    val time: String,
    val geocode: Geocode,
    val containers: List<Containers>,
    val orderStatusTypeId: Int
)
