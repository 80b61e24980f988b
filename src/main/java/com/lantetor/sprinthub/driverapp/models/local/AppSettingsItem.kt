/*
 * One app setting as nullable id, attribute and value.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class AppSettingsItem(
    val id: Int?,
    val attribute: String?,
    val value: String?
)
