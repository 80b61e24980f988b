/*
 * Gives the order-note screen's navigation directions: a single action, with no arguments, leading
 * to the scanner screen.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.pickup

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class SdOrderNoteFragmentDirections private constructor() {
  companion object {
    fun actionLpOrderNoteFragmentToSdScannerFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_lpOrderNoteFragment_to_sdScannerFragment)
  }
}
