/*
 * Note fields flattened into a Room entity as columns note_id and content_id.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo

data class DeliveryNoteEmb(
    @ColumnInfo(name = "note_id") val id: Int,
    @ColumnInfo(name = "content_id") val content: String
)
