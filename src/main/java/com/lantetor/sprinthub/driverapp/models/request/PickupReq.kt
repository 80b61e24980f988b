/*
 * Bundles a barcode with a geocode location and a time string.
 */
package com.lantetor.sprinthub.driverapp.models.request

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

data class PickupReq(
    val barcode: String,
    @SerializedName("geocode")
    val geocode: Geocode,
    val time: String
)
