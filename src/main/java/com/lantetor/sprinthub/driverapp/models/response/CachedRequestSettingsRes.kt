/*
 * Converts request settings from a response, where every field is nullable, into the local entity
 * type.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.CachedRequestSettingsEnt

data class CachedRequestSettingsRes(
    val apiRequestCode: String?,
    val type: String?,
    val priority: Int?,
) {
    fun toCachedRequestSettingsEnt(): CachedRequestSettingsEnt? {
        // All three fields must be present; if any is null the whole entry is dropped by returning
        // null.
        if (apiRequestCode != null && type != null && priority != null) {
            return CachedRequestSettingsEnt(
                apiRequestCode = apiRequestCode,
                type = type,
                priority = priority,
            )
        }

        return null
    }
}
