/*
 * Request body that serializes its checklist items under the JSON key "items" and can pass itself
 * to CachingRequest.convert with the SaveChecklist setting type's data.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

data class SaveChecklistReq(
    @SerializedName("items")
    val items: List<SaveChecklistItems>
) {
    /**
     * Calls the three-argument convert, while the start-time and clinic-note requests pass true as
     * a fourth argument.
     */
    fun saveRequest(context: Context) : CachingRequestEnt? {
        return CachingRequest.convert(context, CachedSettingsType.SaveChecklist.data,this)
    }
}
