/*
 * Note from the response; a null content produces no NoteEmbedded at all.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.NoteEmbedded

data class NoteRes(
        val content: String?
){
    fun toNoteEmb():NoteEmbedded?{
        return content?.let { NoteEmbedded(it) }
    }
}
