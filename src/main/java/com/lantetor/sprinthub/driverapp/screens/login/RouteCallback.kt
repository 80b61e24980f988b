/*
 * Saves the fetched stops as the local route, or removes the local route when none can be built.
 * In both cases it then requests the requirements for the same edition.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.response.GetStopsRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult

internal class RouteCallback(private val activity: LoginActivity, private val edition: String) :
        (ApiResult<ApiResponse<GetStopsRes>>) -> Unit {
    override fun invoke(result: ApiResult<ApiResponse<GetStopsRes>>) {
        // A null from toRouteEnt also leads to removal, not only a missing result.
        result.data?.result?.toRouteEnt(activity.applicationContext)?.let {
            GetStops.setLocal(activity.applicationContext, it) {
                // Requirements are requested only from setLocal's completion callback, after the
                // local write.
                activity.getRequirements(edition)
            }
        } ?: run {
            GetStops.removeRoute(activity.applicationContext) {
                activity.getRequirements(edition)
            }
        }
    }
}
