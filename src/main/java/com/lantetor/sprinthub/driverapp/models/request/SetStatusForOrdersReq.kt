/*
 * Batch of order status items serialized under the JSON key "items" that becomes a nullable
 * CachingRequestEnt under the fixed SetStatusForOrders type or a type the caller picks.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsData
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

data class SetStatusForOrdersReq(
    @SerializedName("items")
    val items: List<SetStatusForOrdersItem>
) {
    /**
     * updateRoute defaults to false and is passed to convert unchanged.
     */
    fun saveRequest(context: Context,updateRoute:Boolean = false) : CachingRequestEnt? {
        return CachingRequest.convert(context,CachedSettingsType.SetStatusForOrders.data,this,updateRoute)
    }

    /**
     * With type left at its default this matches saveRequest, and callers can also file the items
     * under another CachedSettingsData.
     */
    fun saveRequestWithType(context: Context, type: CachedSettingsData = CachedSettingsType.SetStatusForOrders.data, updateRoute: Boolean = false) : CachingRequestEnt? {
        return CachingRequest.convert(context,type,this,updateRoute)
    }
}
