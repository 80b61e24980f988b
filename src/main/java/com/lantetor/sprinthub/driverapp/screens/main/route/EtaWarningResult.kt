/*
 * Receives the result of the ETA code creation started by EtaWarningNextButton, and always hides
 * the loader first. When the owner's ETA lock is set and the user proceeds, it opens ETA
 * validation, but only if the destination is still the active one; when the lock is clear, it
 * calls the owner's callback with false.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.Loader

class EtaWarningResult(
        private val owner: EtaWarningNextButton,
        private val destinationId: Int,
        private val fragment: Fragment
        ): (Boolean) -> Unit {
    override fun invoke(proceed: Boolean) {
        Loader.hideLoading()
        if (proceed) {
            if (owner.etaLock.element) {
                if (owner.routeFragment.isActive(destinationId)) {
                    owner.routeFragment.writeLog.invoke("RouteFragment", "Show ETA Validation")

                    fragment.findNavController().navigate(R.id.action_etaWarningFragment_to_etaValidationFragment)
                }
            } else {
                owner.callback(false)
            }
        }
    }
}
