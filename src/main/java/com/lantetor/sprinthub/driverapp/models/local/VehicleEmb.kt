package com.lantetor.sprinthub.driverapp.models.local

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.R

data class VehicleEmb(
    val id: Int,
    val lastModificationTime: String?,
    var userId: Int?,
    val licenseNumber: String?,
    @SerializedName("mileage")
    val mileage: Int?,
    val name: String?,
    var activeRouteId: Int?
) {
    fun title(context: Context): String? {
        // The resource string is used as a format pattern with name then id; a null name is
        // formatted as the text "null", never skipped.
        return context.getString(R.string.str_dash_str).format(this.name, this.id)
    }

}
