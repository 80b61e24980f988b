/*
 * Holds a user event with Gson field names (code, value, time and optional coordinates).
 * saveRequest passes it to CachingRequest.convert under a settings entry chosen by priority.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

data class CreateUserEventReq(
	@SerializedName("code") val code: String,
	@SerializedName("value") val value: String,
	@SerializedName("time") val time: String,
	@SerializedName("latitude") var latitude: Double? = null,
	@SerializedName("longitude") var longitude: Double? = null,
) {
	fun saveRequest(context: Context, priorityType: CachedPriorityType): CachingRequestEnt? =
		CachingRequest.convert(
			context,
			when (priorityType) {
				// Only IMPORTANT selects CreateUserEventImportant, and every other priority falls
				// to CreateUserEvent.
				CachedPriorityType.IMPORTANT -> CachedSettingsType.CreateUserEventImportant
				else -> CachedSettingsType.CreateUserEvent
			}.data,
			this
		)
}
