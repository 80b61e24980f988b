package com.lantetor.sprinthub.driverapp.models.local

/**
 * Data class for OrderTypesItem
 * @property code The code of the order type
 * @property description The description of the order type
 * @property color The color of the order type
 */
data class OrderTypesItem(
    val code: String?,
    val description: String?,
    val color: String?,
)
