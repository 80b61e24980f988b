/*
 * Gson wrapper reading a list of order status entries from "items".
 */
package com.lantetor.sprinthub.driverapp.models.local

import com.google.gson.annotations.SerializedName

data class OrderStatusTypeEmb(

    @SerializedName("items")
    val items: List<OrderStatusTypeItem>

)
