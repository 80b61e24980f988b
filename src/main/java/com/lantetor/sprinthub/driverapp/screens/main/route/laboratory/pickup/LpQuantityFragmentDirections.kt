/*
 * Builds the navigation requests that leave the LP quantity screen for either the photo screen or
 * the gallery screen. Each companion factory wraps its arguments in a private data class
 * implementing NavDirections. That class reports a fixed action id and packs every argument into a
 * Bundle under a string key, which the destination reads back by name.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

/**
 * The private constructor blocks instances, so callers only use the companion factories.
 */
class LpQuantityFragmentDirections private constructor() {

    private data class ActionLpQuantityFragmentToPhotoFragment(
        val fromGallery: Boolean = false,
        val attachmentRequired: Boolean = false,
        val hasSignature: Boolean = false,
        val fromSelector: Boolean = false,
        val isBlindCount: Boolean = false
    ) : NavDirections {
        /**
         * Every field is written, defaults included, so the destination always finds each key
         * present.
         */
        override fun getArguments(): Bundle =
            bundleOf(
                "fromGallery" to fromGallery,
                "attachmentRequired" to attachmentRequired,
                "hasSignature" to hasSignature,
                "fromSelector" to fromSelector,
                "isBlindCount" to isBlindCount,
            )


        override fun getActionId(): Int =
            R.id.action_lpQuantityFragment_to_photoFragment
    }

    /**
     * Here fromPickup defaults to true, while every other flag defaults to false.
     */
    private data class ActionLpQuantityFragmentToGalleryFragment(
        val fromPickup: Boolean = true,
        val attachmentRequired: Boolean = false,
        val hasSignature: Boolean = false,
        val action: String? = null,
        val hasSelectFromDevice: Boolean = false,
        val isBlindCount: Boolean = false
    ) : NavDirections {
        /**
         * When action is null, bundleOf still stores the "action" key with a null value.
         */
        override fun getArguments(): Bundle =
            bundleOf(
                "fromPickup" to fromPickup,
                "attachmentRequired" to attachmentRequired,
                "hasSignature" to hasSignature,
                "action" to action,
                "hasSelectFromDevice" to hasSelectFromDevice,
                "isBlindCount" to isBlindCount,
            )

        override fun getActionId(): Int =
            R.id.action_lpQuantityFragment_to_galleryFragment
    }

    companion object {

        /**
         * Returning NavDirections keeps the private class hidden, and as data classes two calls
         * with equal arguments compare equal.
         */
        fun actionLpQuantityFragmentToPhotoFragment(fromGallery: Boolean = false, attachmentRequired: Boolean = false, hasSignature: Boolean = false, fromSelector: Boolean = false, isBlindCount: Boolean = false): NavDirections = ActionLpQuantityFragmentToPhotoFragment(fromGallery, attachmentRequired, hasSignature, fromSelector, isBlindCount)

        fun actionLpQuantityFragmentToGalleryFragment(fromPickup: Boolean = true, attachmentRequired: Boolean = false, hasSignature: Boolean = false, action: String? = null, hasSelectFromDevice: Boolean = false, isBlindCount: Boolean = false): NavDirections = ActionLpQuantityFragmentToGalleryFragment(fromPickup, attachmentRequired, hasSignature, action, hasSelectFromDevice, isBlindCount)
    }
}
