/*
 * Converts an address type that has a name into its local embedded form.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.AddressTypeEmb

data class AddressTypeRes(
    val name: String?,
){
    fun toAddressEmb(): AddressTypeEmb? {
        return when{
            name != null -> {
                AddressTypeEmb(
                    name = name
                )
            }
            else -> {
                // A null name yields no type, so AddressRes.toAddressEmb stores a null
                // addressType.
                null
            }
        }

    }
}
