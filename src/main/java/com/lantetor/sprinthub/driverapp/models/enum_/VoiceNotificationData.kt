/*
 * Holds a notification code with its built-in spoken text.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt

data class VoiceNotificationData(val code: String, val content: String) {
    /**
     * Returns the content of the first entry whose code matches. Gives null for an empty list or
     * no match, and does not fall back to content.
     */
    fun getDynamicContent(dynamicTextToSpeech: List<TextToSpeechSettingsEnt>): String? {
        return dynamicTextToSpeech.firstOrNull { it.code == this.code }?.content
    }
}
