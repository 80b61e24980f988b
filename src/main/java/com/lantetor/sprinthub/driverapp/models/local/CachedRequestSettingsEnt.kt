package com.lantetor.sprinthub.driverapp.models.local

/**
 * Settings for one cached API request code, with its type and priority.
 */
data class CachedRequestSettingsEnt(
    val apiRequestCode: String,
    val type: String,
    val priority: Int
)
