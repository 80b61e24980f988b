/*
 * Holds a single non-null access token string.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class AccessTokenRes (
    val accessToken:String
)
