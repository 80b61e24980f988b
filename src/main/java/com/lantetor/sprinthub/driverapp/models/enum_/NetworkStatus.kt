/*
 * Holds a status code plus a title and a subtitle message.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

data class NetworkStatus (
    val code: String,
    val title: String,
    val subtitle: String
)
