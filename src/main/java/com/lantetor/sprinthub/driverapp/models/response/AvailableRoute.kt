/*
 * A selectable route; isActive starts false and can be changed later.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class AvailableRoute(
    val id: Int,
    val routeTemplateName: String,
    val loadDate: String,
    var isActive: Boolean = false
)
