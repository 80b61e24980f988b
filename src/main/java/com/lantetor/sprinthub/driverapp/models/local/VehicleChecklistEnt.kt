/*
 * Room table of vehicle checklist items, each turned into a SaveChecklistItems request once a
 * route and vehicle are known.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.lantetor.sprinthub.driverapp.models.request.SaveChecklistItems

@Entity(tableName = "vehicleChecklistEnt")
data class VehicleChecklistEnt(
    @PrimaryKey var id: Int,
    var code: String,
    var description: String,
    @ColumnInfo(name = "sort_order") var sortOrder: Int,
    @ColumnInfo(name = "is_required") var isRequired: Boolean,
    @ColumnInfo(name = "is_passed") var isPassed: Boolean? = null
)
{
    /**
     * Route and vehicle ids come from the caller because this item stores neither.
     */
    fun toSaveChecklist(routeId: Int, vehicleId: Int)
    : SaveChecklistItems
    {
        // Arguments are positional, so their order must match SaveChecklistItems' constructor; an
        // unanswered item (isPassed null) is sent as false.
        return SaveChecklistItems(
            this.id,
            routeId,
            vehicleId,
            isPassed ?: false
        )
    }
}
