/*
 * Maps an address payload into the local embedded address, using Gson names for the nested fields.
 * Any field may arrive null, so the whole result is null when no first address line is present.
 * The type, postal code and geocode parts go through their own converters only when they are
 * present.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.local.AddressEmb

data class AddressRes(
    @SerializedName("addressType") val addressType: AddressTypeRes?,
    val addressLine1: String?,
    val addressLine2: String?,
    @SerializedName("postalCode") val postalCode: PostalCodeRes?,
    @SerializedName("geocode") val geocode: GeocodeRes?,
    val maxDistance: Int?,
){

    fun toAddressEmb(): AddressEmb? {

        return when{
            addressLine1 != null -> {
                // A missing maxDistance falls back to 200, so the embedded address never stores
                // null there.
                AddressEmb(
                    addressLine1 = addressLine1,
                    addressLine2 = addressLine2,
                    addressType = addressType?.toAddressEmb(),
                    geocode = geocode?.toGeocodeEmb(),
                    postalCode = postalCode?.toPostalEmb(),
                    maxDistance = maxDistance ?: 200
                )
            }
            else -> {
                null
            }
        }
    }
}
