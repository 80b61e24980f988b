/*
 * Stores one package line of an order as a Room row keyed by order id and package id. It holds an
 * expected quantity and an optional delivery count, and turns them into request and display
 * objects; most methods prefer deliveryQuantity and fall back to quantity.
 */
package com.lantetor.sprinthub.driverapp.models.local

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryDeliveryPackage
import com.lantetor.sprinthub.driverapp.models.request.PickupItem
import com.lantetor.sprinthub.driverapp.models.shared.ItemDetailsTotal

@Entity(tableName = "orderPackagesEnt", primaryKeys = ["packages_order_id", "package_id"])
data class OrderPackagesEnt(

    var quantity: Int,

    @SerializedName("package") @Embedded(prefix = "package_")
    val packageDetails: PackageDetailsEmbedded,

    @ColumnInfo(name = "packages_order_id") var orderId: Int,

    @ColumnInfo(name = "delivery_quantity") var deliveryQuantity: Int? = null

) {

    /**
     * Overwrites quantity in place with any entered delivery count, then returns this same object.
     */
    fun updateLocal() : OrderPackagesEnt {
        quantity = deliveryQuantity ?: quantity
        return this
    }

    fun pickupItem(): PickupItem? {
        val intValue = deliveryQuantity ?: quantity

        // Only a negative count gives null, so zero still becomes an item; with deliveryQuantity
        // null and quantity 3 the item carries 3.
        return if (intValue >= 0) {
            PickupItem(
                quantity = intValue,
                type = packageDetails.id
            )
        } else null
    }

    fun getPackagesStr(c: Context) : String {
        // A missing delivery count shows as the none_small text instead of a number.
        val quantityStr = deliveryQuantity?.toString() ?: c.getString(R.string.none_small)

        return String.format(c.getString(R.string.str_slash_str_space_str), quantityStr, quantity.toString(), packageDetails.name)
    }

    fun saveDelivery(): CreateLaboratoryDeliveryPackage {
        // Unlike the other methods, a missing delivery count becomes 0 here rather than quantity.
        return CreateLaboratoryDeliveryPackage(deliveryQuantity ?: 0, packageDetails.id)
    }

    fun saveBlindCount(): ItemDetailsTotal {
        // The stored quantity, widened to Long, becomes the previous count.
        return ItemDetailsTotal(packageDetails.id, packageDetails.name, previousQuantity = quantity.toLong(), sortOrder = packageDetails.sortOrder)
    }

    fun title(c: Context) : String {
        return String.format(c.getString(R.string.str_space_str), quantity.toString(), packageDetails.name)
    }

}
