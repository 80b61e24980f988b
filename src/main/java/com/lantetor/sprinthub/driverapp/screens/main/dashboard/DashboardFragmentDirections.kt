/*
 * Builds the navigation actions that leave the dashboard screen. The vehicle action carries no
 * arguments. The input action puts a "fromDashboard" boolean into its argument bundle. Callers
 * hand the returned NavDirections to a NavController.
 */
package com.lantetor.sprinthub.driverapp.screens.main.dashboard

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class DashboardFragmentDirections private constructor() {
  private data class ActionDashboardFragmentToInputFragment(
    val fromDashboard: Boolean = true
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_dashboardFragment_to_inputFragment

    /**
     * The "fromDashboard" key must match the key that InputFragmentArgs.fromBundle reads.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("fromDashboard", this.fromDashboard)
      return result
    }
  }

  companion object {
    fun actionDashboardFragmentToVehicleFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_dashboardFragment_to_vehicleFragment)

    /**
     * Defaults to true, so a plain call marks the input screen as opened from the dashboard.
     */
    fun actionDashboardFragmentToInputFragment(fromDashboard: Boolean = true): NavDirections =
        ActionDashboardFragmentToInputFragment(fromDashboard)
  }
}
