/*
 * Postal code data with nullable parts that converts to the local embedded form.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.PostalCodeEmb

data class PostalCodeRes(
    val country: String?,
    val city: String?,
    val state: String?,
    val value: String?,
) {
    /**
     * Arguments are passed by position as city, country, state, value, not in this class's field
     * order.
     */
    fun toPostalEmb() = PostalCodeEmb(city, country, state, value)
}
