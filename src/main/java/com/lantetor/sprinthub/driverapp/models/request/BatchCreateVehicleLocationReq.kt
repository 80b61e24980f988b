/*
 * Wraps a list of vehicle location updates so they travel as one request.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

data class BatchCreateVehicleLocationReq(
    val updates: List<CreateVehicleLocationReq>
){
    /**
     * Delegates to CachingRequest.convert with the BatchCreateVehicleLocation type's data value
     * and passes back its result unchanged, including a null result.
     */
    fun saveRequest(context: Context): CachingRequestEnt? = CachingRequest.convert(context, CachedSettingsType.BatchCreateVehicleLocation.data, this)

}
