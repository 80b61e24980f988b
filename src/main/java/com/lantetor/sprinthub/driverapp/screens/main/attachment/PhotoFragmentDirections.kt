/*
 * Builds the navigation action from the photo screen to the gallery screen. The companion factory
 * wraps the caller's six values in a private data class, and the navigation library reads the
 * destination from getActionId and the arguments from getArguments.
 */
package com.lantetor.sprinthub.driverapp.screens.main.attachment

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class PhotoFragmentDirections private constructor() {
    companion object {
        /**
         * With no arguments this gives fromPickup=true, every other flag false and action null.
         */
        fun actionPhotoFragmentToGalleryFragment(
            fromPickup: Boolean = true,
            attachmentRequired: Boolean = false,
            hasSignature: Boolean = false,
            action: String? = null,
            hasSelectFromDevice: Boolean = false,
            isBlindCount: Boolean = false
        ): NavDirections =
            ActionPhotoFragmentToGalleryFragment(
                fromPickup,
                attachmentRequired,
                hasSignature,
                action,
                hasSelectFromDevice,
                isBlindCount
            )
    }

    /**
     * Kept private so callers only see NavDirections; as a data class, two instances with the same
     * values compare equal.
     */
    private data class ActionPhotoFragmentToGalleryFragment(
        val fromPickup: Boolean = true,
        val attachmentRequired: Boolean = false,
        val hasSignature: Boolean = false,
        val action: String? = null,
        val hasSelectFromDevice: Boolean = false,
        val isBlindCount: Boolean = false
    ) : NavDirections {
        override fun getArguments(): Bundle {
                val bundle = Bundle()
                bundle.putBoolean("fromPickup", this.fromPickup)
                bundle.putBoolean("attachmentRequired", this.attachmentRequired)
                bundle.putBoolean("hasSignature", this.hasSignature)
                // A null action is still written, so the key "action" is present with a null
                // value.
                bundle.putString("action", this.action)
                bundle.putBoolean("hasSelectFromDevice", this.hasSelectFromDevice)
                bundle.putBoolean("isBlindCount", this.isBlindCount)
                return bundle
            }

        /**
         * The id must match an action defined in the navigation graph resource.
         */
        override fun getActionId(): Int = R.id.action_photoFragment_to_galleryFragment
    }
}
