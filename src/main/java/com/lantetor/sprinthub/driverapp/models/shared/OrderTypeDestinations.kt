/*
 * Holds one embedded order type together with a list of destination entities, kept as a read-only
 * pair.
 */
package com.lantetor.sprinthub.driverapp.models.shared

import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderTypeEmbedded

data class OrderTypeDestinations(
    val orderType: OrderTypeEmbedded,
    val items: List<DestinationEnt>
)
