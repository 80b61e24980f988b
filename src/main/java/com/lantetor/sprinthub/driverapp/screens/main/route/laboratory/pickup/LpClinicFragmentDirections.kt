/*
 * Builds the navigation action from the clinic screen to the location screen. The companion
 * factory wraps a tenant string in a private NavDirections whose action id targets the location
 * fragment and whose Bundle holds the tenant under "tenant". The private constructor leaves the
 * companion as the only entry point.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class LpClinicFragmentDirections private constructor() {
  private data class ActionLpClinicFragmentToLpLocationFragment(
    val tenant: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_lpClinicFragment_to_lpLocationFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("tenant", this.tenant)
      return result
    }
  }

  companion object {
    fun actionLpClinicFragmentToLpLocationFragment(tenant: String): NavDirections =
        ActionLpClinicFragmentToLpLocationFragment(tenant)
  }
}
