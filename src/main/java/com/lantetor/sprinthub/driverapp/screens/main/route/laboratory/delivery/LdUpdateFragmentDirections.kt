/*
 * Wraps the move from the update screen to the details screen as a navigation request whose
 * argument bundle holds one boolean under "isBlindCount". Callers get it only through the
 * companion factory, because both classes are private.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class LdUpdateFragmentDirections private constructor() {
  private data class ActionLdUpdateFragmentToLdDetailsFragment(
    val isBlindCount: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_ldUpdateFragment_to_ldDetailsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The key string must match the argument name the details screen reads; if it differs, that
      // screen sees the default instead.
      result.putBoolean("isBlindCount", this.isBlindCount)
      return result
    }
  }

  companion object {
    fun actionLdUpdateFragmentToLdDetailsFragment(isBlindCount: Boolean = false):
        NavDirections = ActionLdUpdateFragmentToLdDetailsFragment(isBlindCount)
  }
}
