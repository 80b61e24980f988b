/*
 * Text-to-speech setting that converts to a local entity only when its required parts are present.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt

data class TextToSpeechSettingsRes(
    val code: String?,
    val description: String?,
    val content: String?
) {

    /**
     * Yields null unless both code and content are non-null; description may be null and is passed
     * through unchanged.
     */
    fun toTextToSpeechSettingsEnt(): TextToSpeechSettingsEnt? {
        if (code != null && content != null) {
            return TextToSpeechSettingsEnt(
                code = code,
                description = description,
                content = content
            )
        } else return null
    }
}
