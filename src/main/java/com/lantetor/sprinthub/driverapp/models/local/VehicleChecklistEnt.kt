package com.lantetor.sprinthub.driverapp.models.local

import com.lantetor.sprinthub.driverapp.models.request.SaveChecklistItems

/**
 * isPassed is null until answered, which keeps unanswered apart from failed.
 */
data class VehicleChecklistEnt(
    var id: Int,
    var code: String,
    var description: String,
    var sortOrder: Int,
    var isRequired: Boolean,
    var isPassed: Boolean? = null
)
{
    fun toSaveChecklist(routeId: Int, vehicleId: Int)
    : SaveChecklistItems
    {
        return SaveChecklistItems(
            this.id,
            routeId,
            vehicleId,
            isPassed ?: false
        )
    }
}
