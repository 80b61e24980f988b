/*
 * Builds the single navigation action from the vehicle screen to the input screen, packing
 * fromDashboard into the bundle under the key that InputFragmentArgs reads.
 */
package com.lantetor.sprinthub.driverapp.screens.main.dashboard

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class VehicleFragmentDirections private constructor() {
  private data class ActionVehicleFragmentToInputFragment(
    val fromDashboard: Boolean = true
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_vehicleFragment_to_inputFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("fromDashboard", this.fromDashboard)
      return result
    }
  }

  companion object {
    /**
     * VehicleFragment calls this with false, overriding the default of true.
     */
    fun actionVehicleFragmentToInputFragment(fromDashboard: Boolean = true): NavDirections =
        ActionVehicleFragmentToInputFragment(fromDashboard)
  }
}
