/*
 * Supplies the argument-free navigation action from the scanner screen to the notes screen; the
 * class itself cannot be instantiated.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.delivery

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class SdScannerFragmentDirections private constructor() {
    companion object {
        fun actionSdScannerFragmentToSdNotesFragment() : NavDirections = ActionOnlyNavDirections(R.id.action_sdScannerFragment_to_sdNotesFragment)
    }
}
