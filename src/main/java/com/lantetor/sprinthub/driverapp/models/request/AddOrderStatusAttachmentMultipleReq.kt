/*
 * Describes one attachment applied to a list of orders at a given time, and can turn itself into a
 * cached request record under the AddMultipleOrderStatusAttachment type.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

data class AddOrderStatusAttachmentMultipleReq(

    @SerializedName("attachment")
    val attachment: OrderAttachment,
    val dateTime: String,
    val orderId: List<Int>,
) {
    /**
     * Returns whatever CachingRequest.convert produces for this object and that type's data value,
     * which may be null.
     */
    fun saveRequest(context: Context): CachingRequestEnt? = CachingRequest.convert(context, CachedSettingsType.AddMultipleOrderStatusAttachment.data, this)

}
