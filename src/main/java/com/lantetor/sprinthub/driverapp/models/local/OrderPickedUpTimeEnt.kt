package com.lantetor.sprinthub.driverapp.models.local

/**
 * Pairs an order id with a picked-up time as a Long.
 */
data class OrderPickedUpTimeEnt(

    val id: Int,
    val pickedUpTime: Long

)
