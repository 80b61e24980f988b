/*
 * Handles the API result of setting a route active. On success it records the change locally
 * through SetActive.setLocal and leaves the finishing steps to RouteSetActiveDoneAction. On
 * failure it hides the loader, clears requestingApi and shows the error message.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.content.Context

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.SetActive
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.utils.Loader

class RouteSetActiveAction(
    val fragment: WarehouseFragment,
    val routeContext: Context
) : (ApiResult<ApiResponse<Any>>) -> Unit {

    override fun invoke(response: ApiResult<ApiResponse<Any>>) {
        if (response.type == ApiResultType.OK) {
            // If the fragment has no context, setLocal is skipped, so the loader stays up and
            // requestingApi stays set.
            fragment.context?.let {
                SetActive.setLocal(
                    it,
                    callback = RouteSetActiveDoneAction(this)
                )
            }
        } else {
            Loader.hideLoading()
            fragment.requestingApi = false
            fragment.showToast(
                response.errorMessage ?: routeContext.getString(R.string.network_error)
            )
        }
    }
}
