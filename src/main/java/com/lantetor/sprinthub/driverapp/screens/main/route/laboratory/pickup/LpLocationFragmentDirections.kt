/*
 * Creates the navigation action from the location screen to the details screen, putting the tenant
 * string into the argument Bundle under "tenant", the key LpLocationFragmentArgs reads.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class LpLocationFragmentDirections private constructor() {
  private data class ActionLpLocationFragmentToLpDetailsFragment(
    val tenant: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_lpLocationFragment_to_lpDetailsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("tenant", this.tenant)
      return result
    }
  }

  companion object {
    /**
     * This is the only way to obtain the action, because the outer class cannot be constructed.
     */
    fun actionLpLocationFragmentToLpDetailsFragment(tenant: String): NavDirections =
        ActionLpLocationFragmentToLpDetailsFragment(tenant)
  }
}
