/*
 * Describes an incident on one order, with its location, date, type and attachments, and turns
 * itself into a cacheable request with the CreateDriverOrderIncident settings type.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

data class CreateDriverOrderIncidentReq(
    var attachments: List<OrderAttachment>,
    val content: String,
    val geocode: Geocode,
    val incidentDate: String,
    val incidentTypeId: Int,
    val orderId: Int,
) {
    fun saveRequest(context: Context): CachingRequestEnt? {
        return CachingRequest.convert(context, CachedSettingsType.CreateDriverOrderIncident.data, this);
    }
}
