/*
 * Holds one checklist item from a response and maps it to the local VehicleChecklistEnt.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt

data class GetChecklistItems(
        val id: Int,
        val code: String?,
        val description: String?,
        val sortOrder: Int?,
        val isRequired: Int?,
)
{
    fun toVehicleChecklistEnt(): VehicleChecklistEnt
    {
        // Null code and description become empty strings, null sortOrder becomes 0, and isRequired
        // is false only when 0.
        return VehicleChecklistEnt(
                id,
                code ?: "",
                description ?: "",
                sortOrder ?: 0,
                isRequired != 0 /*simple true, false flag*/
        )
    }
}
