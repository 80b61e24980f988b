package com.lantetor.sprinthub.driverapp.models.enum_

/**
 * These are the same instances held by the enum entries, so totals set through either stay shared.
 */
val willCalls = arrayOf(
    OrderTypeTotal.CALLIN.data,
    OrderTypeTotal.CALLBACK.data
)
