/*
 * Pairs an order type code and label with a mutable count that starts at zero.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

data class OrderTypeItemTotal(
    val code: String,
    val description: String,
    var total: Int = 0
)
