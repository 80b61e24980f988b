/*
 * Holds a contact received in a response and turns it into the local contact entity, linked either
 * to an order or to a destination, depending on the caller's flag.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.local.ContactEnt
import com.lantetor.sprinthub.driverapp.models.local.ContactSettings

data class ContactRes(
    val id: Int?,
    val firstName: String?,
    val lastName: String?,
    @SerializedName("address")
    val address: AddressRes?,
    @SerializedName("company")
    val company: CompanyRes?,
    @SerializedName("phoneNumbers")
    val phoneNumbers: List<String>?,
    @SerializedName("settings")
    val settings: List<ContactSettings>
) {
    /**
     * Returns null when the address is missing or cannot be converted. A missing id falls back to
     * destinationId. With isOrder set, destinationId goes in the third constructor argument;
     * otherwise it goes in the second.
     */
    fun toContactEnt(destinationId: Int, isOrder: Boolean) = address?.toAddressEmb()?.let {
        ContactEnt(
            id?: destinationId,
            if (isOrder) null else destinationId,
            if (isOrder) destinationId else null,
            firstName,
            lastName,
            it,
            company?.toCompanyEmb(),
            phoneNumbers,
            settings
        )
    }
}
