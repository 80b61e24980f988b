/*
 * Room table keyed by API request code, so each code holds one type and priority.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cachedRequestSettingsEnt")
data class CachedRequestSettingsEnt(
    @PrimaryKey @ColumnInfo(name = "api_request_code") val apiRequestCode: String,
    val type: String,
    val priority: Int
)
