/*
 * Carries one vehicle location sample: geocode, speed, time, vehicle, optional route and distance.
 * saveRequest passes it to CachingRequest.convert with the CreateVehicleLocation settings data.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context

import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

data class CreateVehicleLocationReq(
	val geocode: Geocode,
	val speed: Float,
	val time: String,
	val vehicleId: Int,
	val routeId: Int?,
	val distance: Int
) {
	/**
	 * The returned entry is nullable, so callers must handle a null result.
	 */
	fun saveRequest(context: Context): CachingRequestEnt? =
		CachingRequest.convert(context, CachedSettingsType.CreateVehicleLocation.data, this)
}
