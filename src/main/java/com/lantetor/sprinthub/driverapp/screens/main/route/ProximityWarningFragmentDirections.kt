/*
 * Builds the single argument-free navigation action that leads from the proximity warning screen
 * to the proximity validation screen.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class ProximityWarningFragmentDirections private constructor() {
  companion object {
    fun actionProximityWarningFragmentToProximityValidationFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_proximityWarningFragment_to_proximityValidationFragment)
  }
}
