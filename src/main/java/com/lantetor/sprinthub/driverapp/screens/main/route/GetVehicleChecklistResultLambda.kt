/*
 * Routes a checklist response to the caller's values consumer. On success the items are mapped and
 * saved locally, and GetVehicleChecklistSaveLambda delivers them once the save finishes. Any other
 * result type reads the locally stored list, which GetVehicleChecklistFailureLambda delivers. Both
 * paths need the fragment's context.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle.GetChecklist
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.response.GetChecklistItems
import com.lantetor.sprinthub.driverapp.models.response.GetChecklistRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType

class GetVehicleChecklistResultLambda(
    val fragment: RouteFragment,
    val values: (List<VehicleChecklistEnt>) -> Unit
) : (ApiResult<ApiResponse<GetChecklistRes>>) -> Unit {
    override fun invoke(result: ApiResult<ApiResponse<GetChecklistRes>>) {
        when (result.type) {
            ApiResultType.OK -> {
                // A missing body, result or item list gives an empty list, which is still saved
                // and delivered.
                result.data?.result?.items?.map(GetChecklistItems::toVehicleChecklistEnt)
                    .orEmpty().let { list ->
                        fragment.context?.let { contextFragment ->
                            GetChecklist.setLocal(
                                contextFragment,
                                list,
                                GetVehicleChecklistSaveLambda(this, list)
                            )
                        }
                    }
            }
            else -> {
                // As on success, values is never invoked if the fragment has no context.
                fragment.context?.let { contextFragment ->
                    GetChecklist.local(contextFragment, GetVehicleChecklistFailureLambda(this))
                }
            }
        }
    }
}
