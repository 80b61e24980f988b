package com.lantetor.sprinthub.driverapp.models.local

/**
 * Note body carried inside a DeliveryNotesEnt; id and content are non-null.
 */
data class DeliveryNoteEmb(
    val id: Int,
    val content: String
)
