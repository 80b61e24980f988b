/*
 * Custom pickup request body, where only geocode has an explicit Gson name, the same as its
 * property.
 */
package com.lantetor.sprinthub.driverapp.models.request

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

data class CustomPickupReq(
	val orderStatusTypeId: Int,
	val barcode: String,
	@SerializedName("geocode")
	val geocode: Geocode,
	val time: String
)
