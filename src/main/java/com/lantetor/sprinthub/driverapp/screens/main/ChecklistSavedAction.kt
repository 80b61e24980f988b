/*
 * Runs once the fetched checklist has been saved locally, and passes that same captured list to
 * the callback's values handler.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt

class ChecklistSavedAction(
    private val callback: GetVehicleChecklistCallback,
    private val list: List<VehicleChecklistEnt>
) : () -> Unit {

    override fun invoke() {
        callback.values(list)
    }
}
