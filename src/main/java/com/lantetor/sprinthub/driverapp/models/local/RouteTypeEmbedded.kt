/*
 * Route type code and description, with the description stored in column routeTypeDescription.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo

data class RouteTypeEmbedded(
    val routeTypeCode: String,
    @ColumnInfo(name = "routeTypeDescription") val description: String
)
