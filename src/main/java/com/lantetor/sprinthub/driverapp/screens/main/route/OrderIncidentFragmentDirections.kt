/*
 * Builds the navigation step from the order incident screen to the gallery screen. The companion
 * factory wraps six flags into a private data class. The navigation component then asks that
 * object for the action id and for a Bundle whose keys repeat the property names, so the gallery
 * side must read the same key strings.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class OrderIncidentFragmentDirections private constructor() {
    companion object {
        /**
         * Every argument has a default that matches the data class's own, so callers name only the
         * flags they change.
         */
        fun actionOrderIncidentFragmentToGalleryFragment(
            fromPickup: Boolean = true, attachmentRequired: Boolean = false, hasSignature: Boolean
            = false, action: String? = null, hasSelectFromDevice: Boolean = false, isBlindCount:
            Boolean = false
        ): NavDirections = ActionOrderIncidentFragmentToGalleryFragment(fromPickup,
                attachmentRequired, hasSignature, action, hasSelectFromDevice, isBlindCount)
    }

    private data class ActionOrderIncidentFragmentToGalleryFragment(
        val fromPickup: Boolean = true,
        val attachmentRequired: Boolean = false,
        val hasSignature: Boolean = false,
        val action: String? = null,
        val hasSelectFromDevice: Boolean = false,
        val isBlindCount: Boolean = false
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_orderIncidentFragment_to_galleryFragment

        override fun getArguments(): Bundle {
                val result = Bundle()
                result.putBoolean("fromPickup", this.fromPickup)
                result.putBoolean("attachmentRequired", this.attachmentRequired)
                result.putBoolean("hasSignature", this.hasSignature)
                // action may be null; putString then stores null under the key rather than leaving
                // the key out.
                result.putString("action", this.action)
                result.putBoolean("hasSelectFromDevice", this.hasSelectFromDevice)
                result.putBoolean("isBlindCount", this.isBlindCount)
                return result
            }
    }
}
