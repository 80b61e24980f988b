package com.lantetor.sprinthub.driverapp.models.local

import com.google.gson.annotations.SerializedName

/**
 * Gson fills the note field from the JSON key "note"; sortOrder orders entries.
 */
data class DeliveryNotesEnt(
    val id: Int,
    @SerializedName("note")
    val note: DeliveryNoteEmb,
    val sortOrder: Int
)
