package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.Loader

class PickupArrivedCallback(private val owner: StandardPickupCallback): (Boolean) -> Unit {
    override fun invoke(proceed: Boolean) {
        Loader.hideLoading()
        // Navigates only while the screen of the arrival is still current, avoiding navigation
        // from a screen the user has left.
        if (proceed && owner.routeFragment.isActive(owner.currentDestinationId)) {
            var sdFragmentId = R.id.spScannerFragment
            val note = owner.destination?.note
            // A non-empty note routes to the note screen first; a null or empty note goes straight
            // to the scanner.
            note?.let {
                if (it.isNotEmpty()) {
                    sdFragmentId = R.id.sdOrderNoteFragment
                }
            }

            // Shared destination is set before navigating so the next screen can read it.
            RouteFragment.destination = owner.destination
            owner.routeFragment.findNavController().navigate(sdFragmentId)
        }
    }
}
