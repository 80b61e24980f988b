/*
 * Takes the result of a driver authentication call for LocationUpdatesService and updates that
 * service's state. On success with both a profile and a converted session, it saves them through
 * GetProfile.setLocal and reports true once that save calls back; otherwise it reports false. Each
 * path records the login time and clears sendingLogin before invoking the callback.
 */
package com.lantetor.sprinthub.driverapp.utils.services

import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.response.AuthenticateDriverRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences

/**
 * Handles the result of token refresh attempts.
 * If authentication succeeds, the new profile and token are saved locally.
 * In every case the login time is updated and the callback reports the outcome.
 */
class AuthenticateDriverHandler(
    private val service: LocationUpdatesService,
    private val username: String,
    private val password: String,
    private val callback: (Boolean) -> Unit
) : Function1<ApiResult<ApiResponse<AuthenticateDriverRes>>, Unit> {

    override fun invoke(res: ApiResult<ApiResponse<AuthenticateDriverRes>>) {
        // Cleared before any check, so every result resets it, including failures.
        service.authenticating = false

        val profile = res.data?.result?.profile
        // The safe-call chain makes auth null when data, result or session is missing.
        val auth = res.data?.result?.session?.toDriverAuth(
            service.applicationContext,
            username,
            password
        )

        // An OK type alone is not enough; a missing profile or session is treated as failure.
        if (res.type == ApiResultType.OK && profile != null && auth != null) {
            // The flag reset, login time and callback(true) run inside the completion lambda, so
            // the caller hears of success only after the local save finishes.
            GetProfile.setLocal(service.applicationContext, profile, auth) {
                service.writeLog("LocationUpdatesService", "new token saved")
                service.sendingLogin = false
                LoginPreferences.getInstance(service.applicationContext)
                    .loginTime = System.currentTimeMillis()
                callback(true)
            }
        } else {
            LoginPreferences.getInstance(service.applicationContext)
                .loginTime = System.currentTimeMillis()
            service.sendingLogin = false
            callback(false)
        }
    }
}
