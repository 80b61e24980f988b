/*
 * Passes the locally stored checklist, read after a failed server request, to the consumer held by
 * GetVehicleChecklistResultLambda.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt

class GetVehicleChecklistFailureLambda(
    val outer: GetVehicleChecklistResultLambda
) : (List<VehicleChecklistEnt>) -> Unit {
    override fun invoke(resultChecklist: List<VehicleChecklistEnt>) {
        outer.values.invoke(resultChecklist)
    }
}
