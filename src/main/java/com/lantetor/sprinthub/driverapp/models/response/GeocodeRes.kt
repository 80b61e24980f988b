/*
 * Maps response coordinates into the shared Geocode model, passing latitude and longitude as
 * given, nulls included.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.shared.Geocode

data class GeocodeRes(
    val latitude: Double?,
    val longitude: Double?
) {
    fun toGeocodeEmb() = Geocode (latitude, longitude)
}
