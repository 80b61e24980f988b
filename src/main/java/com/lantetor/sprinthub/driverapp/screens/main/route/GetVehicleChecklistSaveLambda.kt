/*
 * Called after the checklist save completes, and hands the same mapped list to the original
 * consumer so that delivery follows the write.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt

class GetVehicleChecklistSaveLambda(
    val outer: GetVehicleChecklistResultLambda,
    val list: List<VehicleChecklistEnt>
) : () -> Unit {
    override fun invoke() {
        outer.values.invoke(list)
    }
}
