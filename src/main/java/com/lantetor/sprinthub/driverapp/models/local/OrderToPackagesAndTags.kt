package com.lantetor.sprinthub.driverapp.models.local

import com.google.gson.annotations.SerializedName

data class OrderToPackagesAndTags(

    @SerializedName("orders")
    var orders: OrderEnt,

    @SerializedName("contact")
    var contact: ContactEnt?,

    @SerializedName("pickedUpTime")
    val pickedUpTime: OrderPickedUpTimeEnt?,

    @SerializedName("orderPackages")
    var orderPackages: List<OrderPackagesEnt>?,

    @SerializedName("orderTags")
    var orderTags: List<OrderTagsEnt>?

) {

    // Fills the order with its related data; null when packages or tags are missing
    fun getOrdersRel() : OrderEnt? {
        // The alias points to the same object, so the order held here is changed in place and then
        // returned.
        val tempOrder = orders

        // Both lists must be present, or null is returned; the packages may already be set on the
        // order when the tags are missing.
        if (orderPackages == null) return null
        tempOrder.orderPackages = orderPackages!!

        if (orderTags == null) return null
        tempOrder.orderTags = orderTags!!

        tempOrder.contact = contact
        tempOrder.pickedUpTime = pickedUpTime?.pickedUpTime

        return orders
    }
}
