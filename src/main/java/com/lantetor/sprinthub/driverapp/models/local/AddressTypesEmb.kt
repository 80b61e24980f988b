/*
 * Pairs an address type name with an integer value.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class AddressTypesEmb(
    val addressType: String,
    val value: Int
)
