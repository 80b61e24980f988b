/*
 * Checks the client warnings returned after login. A non-empty list is logged and shown in an
 * AppOutdatedFragment placed in the login container. In that case the route is requested only when
 * the fragment invokes its callback. An empty or missing list requests the route for the profile's
 * edition straight away, so every path ends in getRoute with the same edition.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import androidx.fragment.app.FragmentTransaction
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.response.GetMobileClientWarningRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult

internal class MobileClientWarningsCallback(private val activity: LoginActivity, private val profile: ProfileEnt) :
        (ApiResult<ApiResponse<List<GetMobileClientWarningRes>>?>) -> Unit {
    override fun invoke(it: ApiResult<ApiResponse<List<GetMobileClientWarningRes>>?>) {
        it.data?.result?.let { warnings ->
            if (warnings.isNotEmpty()) {
                activity.disableActions()
                activity.writeLog("LoginActivity", "$warnings")
                val ft: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
                ft.setCustomAnimations(R.anim.slide_up_test, R.anim.slide_down)
                ft.replace(
                    R.id.loginContainer, AppOutdatedFragment.newInstance(warnings) {
                        activity.getRoute(profile.edition)
                    }, "AppOutdatedFragment"
                )
                ft.commit()
            } else {
                activity.getRoute(profile.edition)
            }
        } ?: kotlin.run {
            activity.getRoute(profile.edition)
        }
    }
}
