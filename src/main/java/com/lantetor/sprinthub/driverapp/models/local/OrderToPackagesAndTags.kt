/*
 * Room query result that loads an order with its contact, pick-up time, packages and tags, each
 * matched on order_id. getOrdersRel then copies those related rows onto the embedded OrderEnt.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.Embedded
import androidx.room.Relation
import com.google.gson.annotations.SerializedName

data class OrderToPackagesAndTags(

    @SerializedName("orders") @Embedded
    var orders: OrderEnt,

    @SerializedName("contact")
    @Relation(parentColumn = "order_id", entityColumn = "contact_order_id")
    var contact: ContactEnt?,

    @SerializedName("pickedUpTime")
    @Relation(parentColumn = "order_id", entityColumn = "id")
    val pickedUpTime: OrderPickedUpTimeEnt?,

    @SerializedName("orderPackages")
    @Relation(parentColumn = "order_id", entityColumn = "packages_order_id")
    var orderPackages: List<OrderPackagesEnt>?,

    @SerializedName("orderTags")
    @Relation(parentColumn = "order_id", entityColumn = "tag_order_id")
    var orderTags: List<OrderTagsEnt>?

) {

    // Fills the order with its related data; null when packages or tags are missing
    fun getOrdersRel() : OrderEnt? {
        // tempOrder is the same object as orders, so these assignments change the held order and
        // the returned orders is that filled object.
        val tempOrder = orders

        if (orderPackages == null) return null
        tempOrder.orderPackages = orderPackages!!

        // By this point packages are already written to the order, so a null tag list returns null
        // on a partly filled order.
        if (orderTags == null) return null
        tempOrder.orderTags = orderTags!!

        tempOrder.contact = contact
        // Only the time value is copied, and it stays null when no matching row exists.
        tempOrder.pickedUpTime = pickedUpTime?.pickedUpTime

        return orders
    }
}
