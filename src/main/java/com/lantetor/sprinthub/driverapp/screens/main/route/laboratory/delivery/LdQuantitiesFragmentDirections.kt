/*
 * Builds the two actions that leave the quantities screen. The action to the details screen
 * carries an isBlindCount Boolean in a Bundle, and the action to the verify screen has no
 * arguments.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class LdQuantitiesFragmentDirections private constructor() {
  private data class ActionLdQuantitiesFragmentToLdDetailsFragment(
    val isBlindCount: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_ldQuantitiesFragment_to_ldDetailsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The "isBlindCount" key is the one the details screen reads, and it is written even when
      // the value is the default false.
      result.putBoolean("isBlindCount", this.isBlindCount)
      return result
    }
  }

  companion object {
    /**
     * Leaving out isBlindCount sends false explicitly, so the receiver always finds the key.
     */
    fun actionLdQuantitiesFragmentToLdDetailsFragment(isBlindCount: Boolean = false): NavDirections
        = ActionLdQuantitiesFragmentToLdDetailsFragment(isBlindCount)

    fun actionLdQuantitiesFragmentToLdVerifyFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_ldQuantitiesFragment_to_ldVerifyFragment)
  }
}
