/*
 * Pairs a route order id with a sort position that can be reassigned after creation.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class SortOrderItem(
    val routeOrderId: Int,
    var sortOrder: Int
)
