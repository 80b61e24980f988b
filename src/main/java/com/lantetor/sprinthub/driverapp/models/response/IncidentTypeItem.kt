/*
 * Incident type as received from the server, converted into a local IncidentTypeEnt.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.IncidentTypeEnt

data class IncidentTypeItem(
        val code: String?,
        val id: Int?,
        val incidentType: String?,
        val sortOrder: Int?
){
    fun toIncidentTypeEnt():IncidentTypeEnt?{
        // code, id and incidentType are required or the result is null; a missing sortOrder
        // becomes 0.
        return if (code != null && id != null && incidentType != null){
            IncidentTypeEnt(
                    code = code,
                    id = id,
                    incidentType = incidentType,
                    sortOrder = sortOrder ?: 0
            )
        } else null

    }
}
