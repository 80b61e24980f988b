/*
 * Handles the token response for a company code. On success it uses the returned access token to
 * request the tenant's mobile theme for that same code, and when that succeeds it stores the
 * company on the activity and clears the login fields. A failure at either step hides the loader
 * and shows a toast, falling back to the network error text. The theme request starts only from
 * inside this callback, once a token result exists.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import android.widget.EditText
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.mobile_theme.GetTenantMobileTheme
import com.lantetor.sprinthub.driverapp.models.response.AccessTokenRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.utils.Loader

internal class CompanyCodeCallback(private val activity: LoginActivity, private val code: String) :
        (ApiResult<ApiResponse<AccessTokenRes>>) -> Unit {
    override fun invoke(result: ApiResult<ApiResponse<AccessTokenRes>>) {
        if (result.type == ApiResultType.OK) {
            // An OK result with no data or no result stops here: no theme request, toast or loader
            // change follows.
            result.data?.result?.let {
                // The company code goes in the "Code" entry of the request map, alongside the
                // access token from the first call.
                GetTenantMobileTheme.execute(
                    activity,
                    mutableMapOf("Code" to code),
                    it.accessToken
                ) { theme ->
                    if (theme.type == ApiResultType.OK) {
                        theme.data?.result?.let { company ->
                            activity.setCompany(company)
                            // The username and password are cleared only after setCompany, and
                            // only when the theme response carries a result.
                            activity.findViewById<EditText>(R.id.username).setText("")
                            activity.findViewById<EditText>(R.id.password).setText("")
                        }
                    } else {
                        // On a theme failure the server's message is shown; a blank message falls
                        // back to the network error text.
                        Loader.hideLoading()
                        activity.writeLog("LoginActivity", "$theme")
                        theme.errorMessage?.let {
                            if (it.trim() != "") {
                                activity.showToast(it)
                            } else {
                                activity.showToast(activity.getString(R.string.network_error))
                            }
                        } ?: run {
                            activity.showToast(activity.getString(R.string.network_error))
                        }
                    }
                }
            }
        } else {
            Loader.hideLoading()
            // Unlike the theme branch, a blank message here is shown as it is. Only a null message
            // falls back to the network error text.
            activity.showToast(result.errorMessage ?: activity.getString(R.string.network_error))
        }
    }
}
