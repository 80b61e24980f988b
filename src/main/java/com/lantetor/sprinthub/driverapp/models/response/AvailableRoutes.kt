/*
 * Groups the routes available for one date string.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class AvailableRoutes(
    val date: String,
    val routes: List<AvailableRoute>
)
