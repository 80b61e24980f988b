/*
 * Builds the navigation action from the hand-off validation screen to the hand-off details screen,
 * carrying a single fromScan flag.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class LpHandOffVerifyFragmentDirections private constructor() {
  private data class ActionLdHandOffValidationFragmentToLdHandoffDetailsFragment(
    val fromScan: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_ldHandOffValidationFragment_to_ldHandoffDetailsFragment

    /**
     * Writes the flag under "fromScan" on every call, so the default false is still sent when no
     * value was given.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("fromScan", this.fromScan)
      return result
    }
  }

  companion object {
    fun actionLdHandOffValidationFragmentToLdHandoffDetailsFragment(fromScan: Boolean = false):
        NavDirections = ActionLdHandOffValidationFragmentToLdHandoffDetailsFragment(fromScan)
  }
}
