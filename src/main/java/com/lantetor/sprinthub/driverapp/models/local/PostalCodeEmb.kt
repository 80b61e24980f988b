package com.lantetor.sprinthub.driverapp.models.local

/**
 * Data class for PostalCodeEmb
 * @property city The city part of the postal code
 * @property country The country part of the postal code
 * @property state The state part of the postal code
 * @property value The value of the postal code
 */
data class PostalCodeEmb(
    val city: String?,
    val country: String?,
    val state: String?,
    val value: String?,
)
