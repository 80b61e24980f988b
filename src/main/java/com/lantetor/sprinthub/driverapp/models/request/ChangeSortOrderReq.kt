/*
 * Sends a new order of sort items for the route given by routeId.
 */
package com.lantetor.sprinthub.driverapp.models.request

import com.google.gson.annotations.SerializedName

data class ChangeSortOrderReq(
    @SerializedName("items")
    val items: List<SortOrderItem>,
    val routeId: Int
)
