package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo

/**
 * Data class for PackageDetailsEmbedded
 * @property id The id of the package detail
 * @property name The name of the package detail
 */
data class PackageDetailsEmbedded(
    val id: Int,
    val name: String,
    @ColumnInfo(name = "sort_order") var sortOrder: Int?,
)
