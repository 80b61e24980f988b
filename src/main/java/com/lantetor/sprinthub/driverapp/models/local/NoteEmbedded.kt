/*
 * Holds the text content of a note as a single string.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class NoteEmbedded(
	val content : String
)
