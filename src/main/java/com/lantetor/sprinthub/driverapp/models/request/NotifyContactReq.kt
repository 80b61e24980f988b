/*
 * Pairs an order id with a latitude and longitude position.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class NotifyContactReq(
    val orderId: Int,
    val latitude: Double,
    val longitude: Double
)
