package com.lantetor.sprinthub.driverapp.models.local

/**
 * Description is nullable, while code and content are always required.
 */
data class TextToSpeechSettingsEnt(
    val code: String,
    val description: String?,
    val content: String
)
