/*
 * Gives each order status a code string and a number. The numbers run from 1 to 7 in enum order,
 * from WAITING_PICKUP to DELIVERED, and DECLINED is set apart at 0.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class OrderStatusType (val data: StatusType) {
    WAITING_PICKUP(StatusType("WAITING_PICKUP", 1)),
    PICKUP_IN_TRANSIT(StatusType("PICKUP_IN_TRANSIT", 2)),
    ARRIVED_PICKUP(StatusType("ARRIVED_PICKUP", 3)),
    PICKED_UP(StatusType("PICKED_UP", 4)),
    DELIVERY_IN_TRANSIT(StatusType("DELIVERY_IN_TRANSIT", 5)),
    ARRIVED_DELIVERY(StatusType("ARRIVED_DELIVERY", 6)),
    DELIVERED(StatusType("DELIVERED", 7)),
    DECLINED(StatusType("DECLINED", 0))
}
