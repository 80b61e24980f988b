/*
 * Holds an address that Room embeds into rows and Gson reads from JSON, and joins its text parts
 * into one display string.
 */
package com.lantetor.sprinthub.driverapp.models.local

import android.content.Context
import androidx.room.Embedded
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

data class AddressEmb(
    val addressLine1: String,
    val addressLine2: String?,
    @SerializedName("addressType") @Embedded
    val addressType: AddressTypeEmb?,
    @SerializedName("geocode") @Embedded
    val geocode: Geocode?,
    val maxDistance: Int,
    @SerializedName("postalCode") @Embedded
    val postalCode: PostalCodeEmb?
) {

    fun getAllAddress(c: Context): String {
        val address: MutableList<String> = mutableListOf()
        listOf(
            this.addressLine1,
            this.addressLine2,
            this.postalCode?.city,
            this.postalCode?.state,
            this.postalCode?.value
        ).forEachIndexed { index, it ->
            if (it.isNullOrBlank()) return@forEachIndexed
            address.add(it)
        }
        return address(c, address)
    }

    private fun address(c: Context, address: MutableList<String>): String {
        var addressStr = c.getString(R.string.empty_str)
        address.forEachIndexed { index: Int, str: String ->
            addressStr += str
            // The comma_spc separator goes only between parts, so the last part ends the string
            // without one.
            if (address.lastIndex != index) addressStr += c.getString(R.string.comma_spc)
        }
        return addressStr
    }

}
