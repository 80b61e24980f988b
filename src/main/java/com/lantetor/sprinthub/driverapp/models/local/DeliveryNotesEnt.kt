/*
 * Room table row that wraps one embedded note together with its sort order.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * Embedded column names must differ from notes_id; inserting with id 0 lets Room generate the key.
 */
@Entity(tableName = "deliveryNotesEnt")
data class DeliveryNotesEnt(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "notes_id") val id: Int,
    @SerializedName("note") @Embedded
    val note: DeliveryNoteEmb,
    @ColumnInfo(name = "sort_order") val sortOrder: Int
)
