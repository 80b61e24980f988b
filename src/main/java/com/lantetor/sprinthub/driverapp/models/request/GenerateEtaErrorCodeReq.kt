/*
 * Holds an order, its status, optional coordinates and a time. saveRequest passes it to
 * CachingRequest.convert with the GenerateEtaErrorCode settings data and returns a nullable entry.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context

import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

data class GenerateEtaErrorCodeReq(
	val orderId: Int,
	val statusId: Int,
	val latitude: Double?,
	val longitude: Double?,
	val time: String,
) {
	fun saveRequest(context: Context): CachingRequestEnt? =
		CachingRequest.convert(context, CachedSettingsType.GenerateEtaErrorCode.data, this)
}
