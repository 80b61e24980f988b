/*
 * Holds a driver's login name, encrypted password, expiration value and token.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class DriverAuth(
    val username: String,
    val encryptedPassword: String,
    val expiration: Long,
    val token: String
)
