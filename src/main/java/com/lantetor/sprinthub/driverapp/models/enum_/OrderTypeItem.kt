/*
 * Holds an order type's full code and its short message label.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

data class OrderTypeItem (
    val code: String,
    val message: String
)
