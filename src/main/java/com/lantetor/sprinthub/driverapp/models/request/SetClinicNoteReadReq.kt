/*
 * Request body that serializes ClinicNoteOrder entries under the JSON key "orders" and can be
 * turned into a nullable CachingRequestEnt with the SetClinicNoteRead setting type's data.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

data class SetClinicNoteReadReq(
    @SerializedName("orders")
    val orders: List<ClinicNoteOrder>
) {
    fun saveRequest(context: Context) : CachingRequestEnt? {
        // Passes true as the fourth convert argument.
        return CachingRequest.convert(context,CachedSettingsType.SetClinicNoteRead.data,this,true)
    }
}
