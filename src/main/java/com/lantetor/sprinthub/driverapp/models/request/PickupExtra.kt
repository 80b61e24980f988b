/*
 * Pairs a type string with a value string, uninterpreted here.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class PickupExtra(
    val type: String,
    val value: String
)
