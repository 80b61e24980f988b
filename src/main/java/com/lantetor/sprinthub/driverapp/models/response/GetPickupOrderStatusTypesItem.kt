/*
 * One pickup order status type; selected is mutable and defaults to false.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class GetPickupOrderStatusTypesItem(
    val id: Int,
    val code: String,
    val description: String,
    var selected: Boolean? = false,
)
