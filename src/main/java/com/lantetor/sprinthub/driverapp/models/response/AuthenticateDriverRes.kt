/*
 * Login response: a non-null session plus a time sheet and profile that may be null.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt

data class AuthenticateDriverRes(
    @SerializedName("session")
    val session: AuthSession,
    val timeSheet: TimeSheet?,
    val profile: ProfileEnt?
)
