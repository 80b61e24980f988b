package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.Embedded
import androidx.room.Relation
import com.google.gson.annotations.SerializedName

/**
 * This data class maps the relationship
 * between a destination and a list of associated orders.
 *
 * @property destination The destination information.
 * @property contact Optional contact information for the destination.
 * @property orders The list of orders associated with the destination.
 */
data class DestinationToOrders(
  @SerializedName("destination") @Embedded
  val destination: DestinationEnt,

  @SerializedName("contact")
  @Relation(parentColumn = "destination_id", entityColumn = "contact_destination_id")
  var contact: ContactEnt?,

  @SerializedName("orders")
  @Relation(entity = OrderEnt::class, parentColumn = "destination_id", entityColumn = "destination_order_id")
  var orders: List<OrderToPackagesAndTags>?
) {

  /**
   * Returns the destination with its orders and contact attached,
   * or null when there is no order list.
   */
  val destinationsRel: DestinationEnt?
      get() {
        // With a null order list nothing is attached and null is returned; an empty list still yields
        // the destination.
        return this.orders?.let { list ->
          destination.apply {
            // Orders whose getOrdersRel returns null are dropped, so the attached list may be shorter
            // than the source list.
            orders = list.mapNotNull { it.getOrdersRel() }
            // apply mutates the shared destination instance, so repeated calls overwrite its orders
            // and contact in place.
            this.contact = this@DestinationToOrders.contact
          }
        }
      }
}
