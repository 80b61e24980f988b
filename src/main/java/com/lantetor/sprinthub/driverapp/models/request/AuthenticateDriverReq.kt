/*
 * Holds driver login credentials, with an optional External value that may be null.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class AuthenticateDriverReq(
    val external: External?,
    val password: String,
    val userNameOrEmailAddress: String,
)
