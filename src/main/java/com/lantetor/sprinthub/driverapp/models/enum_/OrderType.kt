/*
 * Pairs each order type with its full code and a short abbreviation in message. The top-level
 * willCalls array takes the data of the CALLIN and CALLBACK entries of OrderTypeTotal.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class OrderType(val data: OrderTypeItem) {
    REGULAR(OrderTypeItem(
        code  = "REGULAR",
        message = "REG"
    )),
    CALLIN(OrderTypeItem(
        code  = "CALLIN",
        message = "CI"
    )),
    CALLBACK(OrderTypeItem(
        code  = "CALLBACK",
        message = "CB"
    )),
    HANDOFF(OrderTypeItem(
        code  = "HANDOFF",
        message = "HO"
    )),
}

val willCalls = arrayOf(
    OrderTypeTotal.CALLIN.data,
    OrderTypeTotal.CALLBACK.data
)
