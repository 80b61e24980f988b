/*
 * Keeps the selected vehicle, which may be null, and the list of vehicles in MutableLiveData;
 * setters copy the incoming LiveData's value into the held instance, so observers of the getter's
 * object see each change.
 */
package com.lantetor.sprinthub.driverapp.utils.view

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lantetor.sprinthub.driverapp.models.local.VehicleEmb

class VehicleListViewModel : ViewModel() {
    /**
     * Holds the selected VehicleEmb itself, or null when none is chosen.
     */
    private val vehicleIndex = MutableLiveData<VehicleEmb?>()

    var currentVehicleEmb: MutableLiveData<VehicleEmb?>
        get() = vehicleIndex
        set(selection) {
            vehicleIndex.value = selection.value
        }

    private val vehicleList = MutableLiveData<List<VehicleEmb>>()

    var currentVehicleEmbList: MutableLiveData<List<VehicleEmb>>
        get() = vehicleList
        set(selection) {
            vehicleList.value = selection.value
        }
}
