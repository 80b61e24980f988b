package com.lantetor.sprinthub.driverapp.models.shared

/**
 * data is untyped; readers must cast it to match the setting's title.
 */
data class SettingsItemDetails(
    val title: String,
    val description: String?,
    val sorOrder: Int,
    val isVisible: Boolean,
    val isEditable: Boolean,
    var data: Any?,
)
