package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.lantetor.sprinthub.driverapp.models.request.PickupItem

/**
 * Represents the entity for an item's details.
 *
 * @property id The unique identifier for the item.
 * @property name The name or description of the item.
 * @property quantity The quantity of the item.
 * @property sortOrder The sort order of the item for display purposes.
 */
@Entity(tableName = "itemsDetailsEnt")
data class ItemsDetailsEnt(
  @PrimaryKey val id: Int,
  val name: String,
  var quantity: Int = 0,
  @ColumnInfo(name = "item_sort_order") var sortOrder: Int?
) {

  /**
   * Returns an `OrderPackagesEnt` object for this item.
   *
   * @param quantity The quantity of the item.
   * @param orderId The order id in which this item will be used.
   */
  fun packageDetails(quantity: Int = 0, orderId: Int) =
    OrderPackagesEnt(quantity, PackageDetailsEmbedded(id = id, name = name, sortOrder = sortOrder), orderId)

  /**
   * Update the quantity for the item
   * @param q the quantity for the item
   */
  fun updateQty(q: Int): ItemsDetailsEnt {
    // Mutates this instance and returns it rather than a copy, so callers holding the same object
    // see the new quantity.
    quantity = q
    return this
  }
  /**
   * Returns a `PickupItem` object for this item.
   *
   * @return A `PickupItem` object which will be used in API request body.
   */
  fun pickUp() =
    PickupItem(quantity, id)
}
