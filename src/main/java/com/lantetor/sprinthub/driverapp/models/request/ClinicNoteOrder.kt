/*
 * Identifies a note by id; building it with only an id sets isRead to true.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class ClinicNoteOrder (
    val id: Int,
    val isRead: Boolean = true
)
