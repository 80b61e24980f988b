/*
 * Item totals with a mutable quantity, previous quantity and optional sort order.
 */
package com.lantetor.sprinthub.driverapp.models.shared

data class ItemDetailsTotal(
  val id: Int,
  val name: String,
  var quantity: Long? = null,
  var previousQuantity: Long = 0,
  var sortOrder: Int?,
) {
  fun toItemNameWithValue() : ItemNameWithValue {
    // The value text comes from previousQuantity, not quantity.
    return ItemNameWithValue(name = this.name, previousQuantity.toString())
  }
}
