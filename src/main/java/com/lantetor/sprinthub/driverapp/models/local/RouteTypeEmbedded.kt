package com.lantetor.sprinthub.driverapp.models.local

/**
 * Data class, so equality and hashing compare both the code and the description.
 */
data class RouteTypeEmbedded(
    val routeTypeCode: String,
    val description: String
)
