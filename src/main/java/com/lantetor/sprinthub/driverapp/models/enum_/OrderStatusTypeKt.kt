/*
 * Groups status codes by phase, and JvmName fixes the name of the Java class that holds these
 * top-level arrays. DELIVERED and DECLINED belong to neither group.
 */
@file:JvmName("OrderStatusTypeKt")

package com.lantetor.sprinthub.driverapp.models.enum_

val forDelivery = arrayOf(
    OrderStatusType.PICKED_UP.data.code,
    OrderStatusType.DELIVERY_IN_TRANSIT.data.code,
    OrderStatusType.ARRIVED_DELIVERY.data.code
)
val forPickup = arrayOf(
    OrderStatusType.WAITING_PICKUP.data.code,
    OrderStatusType.PICKUP_IN_TRANSIT.data.code,
    OrderStatusType.ARRIVED_PICKUP.data.code,
)
