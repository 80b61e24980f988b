package com.lantetor.sprinthub.driverapp.models.shared

/**
 * A coordinate pair; embedded in Room entities as the `latitude`/`longitude` columns and sent as
 * JSON in requests.
 */
data class Geocode(
    val latitude: Double?,
    val longitude: Double?
)
