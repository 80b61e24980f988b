/*
 * Handles the result of an arrive-at-destination API call. The loader is hidden first in every
 * case. On OK it saves the arrival locally through ArriveAtDestination.setLocal and runs the
 * callback when that finishes. On any other result it shows the server's error message, or the
 * generic network error text taken from runContext.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.ArriveAtDestination
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.utils.Loader

class ArriveResultHandler(private val runContext: Context,
                          private val routeFragment: RouteFragment, private val callback: () -> Unit) : (ApiResult<ApiResponse<Any>>) -> Unit {
    override fun invoke(it: ApiResult<ApiResponse<Any>>) {
        Loader.hideLoading()
        if (it.type == ApiResultType.OK) {
            // If the fragment is detached its context is null, so neither the local save nor the
            // callback runs.
            routeFragment.context?.let { _context ->
                ArriveAtDestination.setLocal(_context) {
                    callback()
                }
            }
        } else routeFragment.showToast(it.errorMessage ?: runContext.getString(R.string.network_error))
    }
}
