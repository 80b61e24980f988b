/*
 * Handles the vehicle checklist API result for WarehouseFragment. On success the server items are
 * converted, written to local storage and then passed on. On failure the checklist already stored
 * on the device is read instead. Either way, the list reaches values only through the save or load
 * callback.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle.GetChecklist
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.response.GetChecklistRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType

class GetVehicleChecklistCallback(
    private val fragment: WarehouseFragment,
    val values: (List<VehicleChecklistEnt>) -> Unit
) : (ApiResult<ApiResponse<GetChecklistRes>>) -> Unit {

    override fun invoke(response: ApiResult<ApiResponse<GetChecklistRes>>) {
        if (response.type == ApiResultType.OK) {
            // A missing data, result or items field gives an empty list, which is still saved and
            // passed on.
            val list = response.data?.result?.items?.map { it.toVehicleChecklistEnt() }
                ?: emptyList()
            // If the fragment has no context, nothing is saved or passed on, so values is not
            // called for this response.
            fragment.context?.let {
                GetChecklist.setLocal(
                    it,
                    list,
                    callback = ChecklistSavedAction(this, list)
                )
            }
        } else {
            fragment.context?.let {
                GetChecklist.local(
                    it,
                    callback = ChecklistLocalAction(this)
                )
            }
        }
    }
}
