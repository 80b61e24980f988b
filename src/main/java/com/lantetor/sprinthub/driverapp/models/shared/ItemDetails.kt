/*
 * Holds an item's id, name and quantity, with a copy helper that tolerates nulls.
 */
package com.lantetor.sprinthub.driverapp.models.shared

data class ItemDetails (
  val id: Int,
  val name: String,
  val quantity: Int = 0
) {
  fun update(id: Int? = null, name: String? = null, quantity: Int? = null) : ItemDetails {
    // Each null argument keeps the current value.
    return ItemDetails(id ?: this.id, name ?: this.name, quantity ?: this.quantity)
  }
}
