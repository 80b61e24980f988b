/*
 * Request body with route and vehicle ids, a time string and optional coordinates, convertible
 * into a CachingRequestEnt with SetStartTime's data.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

data class SetStartTimeReq(
    val routeId: Int,
    val vehicleId: Int,
    val time: String,
    val latitude: Double? = null,
    val longitude: Double? = null
) {
    fun saveRequest(context: Context) : CachingRequestEnt? {
        return CachingRequest.convert(context,CachedSettingsType.SetStartTime.data,this,true)
    }
}
