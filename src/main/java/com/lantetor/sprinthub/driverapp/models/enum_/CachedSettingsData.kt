/*
 * Describes one cacheable request by its API path, request code and priority.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

data class CachedSettingsData (
    val endPoint: String,
    val requestCode: String,
    val priorityType: CachedPriorityData
)
