package com.lantetor.sprinthub.driverapp.models.local

/**
 * Holds only the address type name.
 */
data class AddressTypeEmb(
    val name: String
)
