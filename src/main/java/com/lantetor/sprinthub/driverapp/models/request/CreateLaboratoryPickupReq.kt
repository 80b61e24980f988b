/*
 * Describes a laboratory pickup for one order, with extras, picked-up items, location, time and an
 * optional note, and turns itself into a cacheable request with the CreateLaboratoryPickup
 * settings type.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

data class CreateLaboratoryPickupReq(
    @SerializedName("extras")
    val extras: List<PickupExtra>,
    @SerializedName("geocode")
    val geocode: Geocode,
    @SerializedName("items")
    val items: List<PickupItem>,
    val orderId: Int,
    val time: String,
    val note: String?,
) {
    /**
     * updateRoute defaults to true and is passed unchanged to CachingRequest.convert; the returned
     * entity may be null.
     */
    fun saveRequest(context: Context, updateRoute: Boolean = true): CachingRequestEnt? {
        return CachingRequest.convert(context, CachedSettingsType.CreateLaboratoryPickup.data, this, updateRoute);
    }
}
