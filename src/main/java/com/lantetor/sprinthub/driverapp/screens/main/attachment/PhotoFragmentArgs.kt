/*
 * Carries five boolean flags for the photo screen through a navigation Bundle. toBundle writes
 * each flag under a key equal to its property name, and fromBundle reads the same keys back, so
 * the key strings in both methods must stay identical. A key missing from the bundle gives false,
 * the same as the constructor default, so toBundle followed by fromBundle yields an equal
 * instance.
 */
package com.lantetor.sprinthub.driverapp.screens.main.attachment

import android.os.Bundle
import androidx.navigation.NavArgs

data class PhotoFragmentArgs(
    val fromGallery: Boolean = false,
    val attachmentRequired: Boolean = false,
    val hasSignature: Boolean = false,
    val fromSelector: Boolean = false,
    val isBlindCount: Boolean = false

) : NavArgs {
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putBoolean("fromGallery", this.fromGallery)
        bundle.putBoolean("attachmentRequired", this.attachmentRequired)
        bundle.putBoolean("hasSignature", this.hasSignature)
        bundle.putBoolean("fromSelector", this.fromSelector)
        bundle.putBoolean("isBlindCount", this.isBlindCount)
        return bundle
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PhotoFragmentArgs {
            // Sets the class loader the Bundle uses when unparcelling, before any value is read
            // from it.
            bundle.classLoader = PhotoFragmentArgs::class.java.classLoader
            val __fromGallery: Boolean
            // Each flag is read only if its key is present and otherwise set to false; for
            // example, a bundle holding just hasSignature=true yields hasSignature true and the
            // other four false.
            __fromGallery = if (bundle.containsKey("fromGallery")) {
                bundle.getBoolean("fromGallery")
            } else {
                false
            }

            val __attachmentRequired: Boolean
            __attachmentRequired = if (bundle.containsKey("attachmentRequired")) {
                bundle.getBoolean("attachmentRequired")
            } else {
                false
            }

            val __hasSignature: Boolean
            __hasSignature = if (bundle.containsKey("hasSignature")) {
                bundle.getBoolean("hasSignature")
            } else {
                false
            }

            val __fromSelector: Boolean
            __fromSelector = if (bundle.containsKey("fromSelector")) {
                bundle.getBoolean("fromSelector")
            } else {
                false
            }

            val __isBlindCount: Boolean
            __isBlindCount = if (bundle.containsKey("isBlindCount")) {
                bundle.getBoolean("isBlindCount")
            } else {
                false
            }

            // Arguments are passed by position, so they must follow the constructor's parameter
            // order; because all five are Boolean, a swap would still compile and silently
            // exchange two flags.
            return PhotoFragmentArgs(__fromGallery, __attachmentRequired, __hasSignature, __fromSelector, __isBlindCount)
        }
    }
}
