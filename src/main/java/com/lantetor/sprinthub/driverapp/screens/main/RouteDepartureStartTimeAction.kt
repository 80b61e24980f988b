/*
 * Handles the SetStartTime result in the departure chain. On success it loads the profile from
 * local storage and continues with RouteDepartureProfileAction. Otherwise it hides the loader and
 * shows the error message.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.utils.Loader

class RouteDepartureStartTimeAction(val parent: RouteDepartureChecklistAction) :
    (ApiResult<ApiResponse<Any>>) -> Unit {

    override fun invoke(response: ApiResult<ApiResponse<Any>>) {
        // requestingApi is cleared as soon as this response arrives, before the profile and
        // clock-in steps run.
        parent.fragment.requestingApi = false
        if (response.type == ApiResultType.OK) {
            GetProfile.local(parent.routeContext, callback = RouteDepartureProfileAction(this))
        } else {
            Loader.hideLoading()
            parent.fragment.showToast(
                response.errorMessage ?: parent.routeContext.getString(R.string.network_error)
            )
        }
    }
}
