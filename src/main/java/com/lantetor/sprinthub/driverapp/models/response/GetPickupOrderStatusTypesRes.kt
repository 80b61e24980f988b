/*
 * Wraps the list of pickup order status types in one response.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class GetPickupOrderStatusTypesRes(
    val items: List<GetPickupOrderStatusTypesItem>
)
