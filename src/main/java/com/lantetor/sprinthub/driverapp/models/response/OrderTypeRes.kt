/*
 * Turns a response order type into its embedded local form.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.OrderTypeEmbedded

data class OrderTypeRes(
    val code: String?,
    val description: String?,
    val color: String?,
    val textColor: String?,
) {
    fun toOrderTypeEmb() : OrderTypeEmbedded? {
        // Code and description are required and reject the type when null; both colors may stay
        // null.
        val code = code ?: return null
        val description = description ?: return null
        return OrderTypeEmbedded(
            code = code,
            description = description,
            color = color,
            textColor = textColor
        )
    }
}
