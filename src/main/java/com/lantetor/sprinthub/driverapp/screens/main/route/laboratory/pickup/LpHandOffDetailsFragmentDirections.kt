/*
 * Offers one argument-free navigation action from the hand-off details screen to the hand-off
 * summary screen, carrying only its action id.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class LpHandOffDetailsFragmentDirections private constructor() {
  public companion object {
    public
        fun actionLpHandOffDetailsFragmentToLpHandOffSummaryFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_lpHandOffDetailsFragment_to_lpHandOffSummaryFragment)
  }
}
