/*
 * Pairs a quantity with a package type id.
 */
package com.lantetor.sprinthub.driverapp.models.request

import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt

data class PickupItem(
    val quantity: Int,
    val type: Int
) {
    /**
     * The first ItemsDetailsEnt whose id equals type builds the entity; no match returns null.
     */
    fun saveLocal(data: List<ItemsDetailsEnt>, orderID: Int): OrderPackagesEnt? {
        return data.firstOrNull { it.id == type }?.packageDetails(quantity, orderID)
    }
}
