/*
 * Adapts a read of the locally stored vehicle checklist to the owning GetVehicleChecklistCallback
 * by passing the loaded list unchanged to its values handler.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt

class ChecklistLocalAction(private val callback: GetVehicleChecklistCallback) :
    (List<VehicleChecklistEnt>) -> Unit {

    override fun invoke(resultChecklist: List<VehicleChecklistEnt>) {
        callback.values(resultChecklist)
    }
}
