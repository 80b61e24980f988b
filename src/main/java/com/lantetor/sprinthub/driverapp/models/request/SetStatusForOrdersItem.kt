/*
 * One order's status change: order id, status type id, time string, and an optional Geocode and
 * note.
 */
package com.lantetor.sprinthub.driverapp.models.request

import com.lantetor.sprinthub.driverapp.models.shared.Geocode

data class SetStatusForOrdersItem(
    val geocode: Geocode?,
    val note: String? = null,
    val orderId: Int,
    val orderStatusTypeId: Int,
    val time: String
)
