/*
 * Carries an order's proximity-code request, with its geocode and creation time as a string, and
 * can turn itself into a cached-request entity.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

data class GenerateProximityCodeReq(
    val orderId: Int,
    @SerializedName("geocode")
    val geocode: Geocode,
    val dateCreated: String
) {
    /**
     * Passes the GenerateProximityCode settings type and this request to CachingRequest.convert,
     * returning whatever entity or null it yields.
     */
    fun saveRequest(context: Context): CachingRequestEnt? {
        return CachingRequest.convert(context,
            CachedSettingsType.GenerateProximityCode.data,this)
    }
}
