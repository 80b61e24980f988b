/*
 * Handles the hand-off pick-up verification response. The loader is hidden first in every case. On
 * success, production servers do nothing, while any other server navigates to the verify screen
 * and shows the returned code in a long toast. On failure the server's error text is toasted, or
 * the network-error text when it is null.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences

class HandOffPickUpVerifyResultLambda(
    val outer: HandOffPickUpVerifyLambda
) : (ApiResult<ApiResponse<String>>) -> Unit {
    override fun invoke(resultHandOff: ApiResult<ApiResponse<String>>) {
        // The fragment and the context are held by the generating lambda, so those objects must
        // stay reachable until the response arrives.
        val fragment = outer.fragment
        val context = outer.context

        Loader.hideLoading()
        // A missing server record gives a null type, which falls into the non-production branch.
        val serverObject = ServerPreferences.getInstance(context).data
        val serverType = serverObject?.type
        if (resultHandOff.type == ApiResultType.OK) {
            when (serverType) {
                ServerType.PRODUCTION.data.type -> {
                    // Production: no navigation to the verify screen
                }
                else -> {
                    // Non-production: navigate and show the validation code
                    fragment.findNavController().navigate(R.id.lpHandOffVerifyFragment)
                    fragment.showToastLong(resultHandOff.data?.result?.let {
                        // not_found is shown when the response carries no result.
                        fragment.getString(R.string.validation_code_display).format(it) ?: fragment.getString(R.string.not_found)
                    } ?: fragment.getString(R.string.not_found))
                }
            }
        } else {
            fragment.showToast(resultHandOff.errorMessage ?: fragment.getString(R.string.network_error))
        }
    }
}
