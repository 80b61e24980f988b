/*
 * Lists three order types, each wrapping one OrderTypeItemTotal. Enum constants are singletons, so
 * a change to a constant's total is seen everywhere that constant is used.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class OrderTypeTotal (val data: OrderTypeItemTotal) {
    CALLIN(OrderTypeItemTotal(code = "CALLIN", description = "Call in")),
    CALLBACK(OrderTypeItemTotal(code = "CALLBACK", description = "Call back")),
    HANDOFF(OrderTypeItemTotal(code = "HANDOFF", description = "Handoff"))
}
