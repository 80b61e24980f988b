/*
 * Supplies the argument-free navigation request from the verify screen to the update screen,
 * reachable only through the companion factory.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class LdVerifyFragmentDirections private constructor() {
  companion object {
    fun actionLdVerifyFragmentToLdUpdateFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_ldVerifyFragment_to_ldUpdateFragment)
  }
}
