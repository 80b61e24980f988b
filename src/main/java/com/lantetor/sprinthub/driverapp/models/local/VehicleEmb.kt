/*
 * Holds a vehicle's fields under Room column names and builds a display title by formatting a
 * string resource with the vehicle's name and id.
 */
package com.lantetor.sprinthub.driverapp.models.local

import android.content.Context
import androidx.room.ColumnInfo
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.R

data class VehicleEmb(
    @ColumnInfo(name = "vehicle_id") val id: Int,
    @ColumnInfo(name = "last_modification_time") val lastModificationTime: String?,
    @ColumnInfo(name = "vehicle_user_id") var userId: Int?,
    @ColumnInfo(name = "license_number") val licenseNumber: String?,
    @SerializedName("mileage")
    val mileage: Int?,
    @ColumnInfo(name = "vehicle_name") val name: String?,
    @ColumnInfo(name = "active_route_id") var activeRouteId: Int?
) {
    /**
     * Passes the name first and the id second into the resource's format placeholders, so the
     * resource text decides how they appear.
     */
    fun title(context: Context): String? {
        return context.getString(R.string.str_dash_str).format(this.name, this.id)
    }

}
