/*
 * Maps one response package line into a local entity linked to an order, returning null when its
 * package is absent or cannot be converted.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt

data class OrderPackagesRes(
    @SerializedName("package") val `package`: PackageRes?,
    val quantity: Int?
) {
    fun toOrderPackagesEnt(orderId: Int) : OrderPackagesEnt? {
        val details = `package`?.toPackageEmb() ?: return null
        // A missing quantity is stored as 0.
        return OrderPackagesEnt(quantity ?: 0, details, orderId)
    }
}
