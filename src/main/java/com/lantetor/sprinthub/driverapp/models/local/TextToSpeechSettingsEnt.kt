/*
 * Room table textToSpeechSettingsEnt of speech content rows keyed by a unique code; the nullable
 * description is stored in column type.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "textToSpeechSettingsEnt")
data class TextToSpeechSettingsEnt(
    @PrimaryKey val code: String,
    @ColumnInfo(name = "type") val description: String?,
    val content: String
)
