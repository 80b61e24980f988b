/*
 * Builds the navigation requests that leave the notes screen, each pairing an action ID with a
 * Bundle of arguments for the destination. The two actions that carry arguments use private data
 * classes, and those classes write every field into the Bundle. The two actions without arguments
 * use ActionOnlyNavDirections. Callers reach all four only through the companion factories, which
 * return the NavDirections interface.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.delivery

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

/**
 * The constructor is private, so no instance is ever made; only the companion object is used.
 */
class SdNotesFragmentDirections private constructor() {
  /**
   * Because this is a data class, two requests with the same argument values compare equal.
   */
  private data class ActionSdNotesFragmentToGalleryFragment(
    public val fromPickup: Boolean = true,
    public val attachmentRequired: Boolean = false,
    public val hasSignature: Boolean = false,
    public val action: String? = null,
    public val hasSelectFromDevice: Boolean = false,
    public val isBlindCount: Boolean = false,
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_sdNotesFragment_to_galleryFragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        // Each key string must match the argument name the destination reads. Every field is
        // written, defaults included, so the destination always finds all six keys.
        result.putBoolean("fromPickup", this.fromPickup)
        result.putBoolean("attachmentRequired", this.attachmentRequired)
        result.putBoolean("hasSignature", this.hasSignature)
        // action may be null, and putString stores that null under the key.
        result.putString("action", this.action)
        result.putBoolean("hasSelectFromDevice", this.hasSelectFromDevice)
        result.putBoolean("isBlindCount", this.isBlindCount)
        return result
      }
  }

  private data class ActionSdNotesFragmentToPhotoFragment(
    public val fromGallery: Boolean = false,
    public val attachmentRequired: Boolean = false,
    public val hasSignature: Boolean = false,
    public val fromSelector: Boolean = false,
    public val isBlindCount: Boolean = false,
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_sdNotesFragment_to_photoFragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putBoolean("fromGallery", this.fromGallery)
        result.putBoolean("attachmentRequired", this.attachmentRequired)
        result.putBoolean("hasSignature", this.hasSignature)
        result.putBoolean("fromSelector", this.fromSelector)
        result.putBoolean("isBlindCount", this.isBlindCount)
        return result
      }
  }

  public companion object {
    /**
     * This action has no arguments, so its Bundle stays empty.
     */
    public fun actionSdNotesFragmentToSdOtherNotesFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_sdNotesFragment_to_sdOtherNotesFragment)

    /**
     * The defaults repeat the data class defaults. For example, passing only attachmentRequired =
     * true gives fromPickup=true, attachmentRequired=true, action=null and false for the rest.
     */
    public fun actionSdNotesFragmentToGalleryFragment(
      fromPickup: Boolean = true,
      attachmentRequired: Boolean = false,
      hasSignature: Boolean = false,
      action: String? = null,
      hasSelectFromDevice: Boolean = false,
      isBlindCount: Boolean = false,
    ): NavDirections = ActionSdNotesFragmentToGalleryFragment(fromPickup, attachmentRequired,
        hasSignature, action, hasSelectFromDevice, isBlindCount)

    /**
     * Unlike the gallery action, fromGallery defaults to false here, and there is no action
     * string.
     */
    public fun actionSdNotesFragmentToPhotoFragment(
      fromGallery: Boolean = false,
      attachmentRequired: Boolean = false,
      hasSignature: Boolean = false,
      fromSelector: Boolean = false,
      isBlindCount: Boolean = false,
    ): NavDirections = ActionSdNotesFragmentToPhotoFragment(fromGallery, attachmentRequired,
        hasSignature, fromSelector, isBlindCount)

    /**
     * This differs from the other argument-less action only by its action ID.
     */
    public fun actionSdNotesFragmentToSdOtherNotesFragmentInclusive(): NavDirections =
        ActionOnlyNavDirections(R.id.action_sdNotesFragment_to_sdOtherNotesFragmentInclusive)
  }
}
