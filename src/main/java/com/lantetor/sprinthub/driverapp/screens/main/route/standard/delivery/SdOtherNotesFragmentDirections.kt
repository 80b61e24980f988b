/*
 * Builds navigation directions from the other-notes screen to the gallery and photo screens.
 * Callers use the two companion factories, which wrap their arguments in private data classes. The
 * navigation controller then reads the action id and argument Bundle from each one. Because the
 * classes are private, the factories are the only way to get these directions.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.delivery

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

/**
 * The private constructor stops instances of the outer class, so only its companion is used.
 */
class SdOtherNotesFragmentDirections private constructor() {
  /**
   * As a data class, two directions with the same argument values are equal.
   */
  private data class ActionSdOtherNotesFragmentToGalleryFragment(
    val fromPickup: Boolean = true,
    val attachmentRequired: Boolean = false,
    val hasSignature: Boolean = false,
    val action: String? = null,
    val hasSelectFromDevice: Boolean = false,
    val isBlindCount: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_sdOtherNotesFragment_to_galleryFragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        // Each key must match the argument name the destination screen reads, or that value is
        // lost.
        result.putBoolean("fromPickup", this.fromPickup)
        result.putBoolean("attachmentRequired", this.attachmentRequired)
        result.putBoolean("hasSignature", this.hasSignature)
        // A null action is still stored under its key, as a null string.
        result.putString("action", this.action)
        result.putBoolean("hasSelectFromDevice", this.hasSelectFromDevice)
        result.putBoolean("isBlindCount", this.isBlindCount)
        return result
      }
  }

  private data class ActionSdOtherNotesFragmentToPhotoFragment(
    val fromGallery: Boolean = false,
    val attachmentRequired: Boolean = false,
    val hasSignature: Boolean = false,
    val fromSelector: Boolean = false,
    val isBlindCount: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_sdOtherNotesFragment_to_photoFragment

    override fun getArguments(): Bundle {
        // Every flag is written, so the destination always gets an explicit value even when the
        // caller keeps the defaults.
        val result = Bundle()
        result.putBoolean("fromGallery", this.fromGallery)
        result.putBoolean("attachmentRequired", this.attachmentRequired)
        result.putBoolean("hasSignature", this.hasSignature)
        result.putBoolean("fromSelector", this.fromSelector)
        result.putBoolean("isBlindCount", this.isBlindCount)
        return result
      }
  }

  companion object {
    /**
     * Calling with no arguments gives fromPickup true, action null and every other flag false.
     */
    fun actionSdOtherNotesFragmentToGalleryFragment(
      fromPickup: Boolean = true,
      attachmentRequired: Boolean = false,
      hasSignature: Boolean = false,
      action: String? = null,
      hasSelectFromDevice: Boolean = false,
      isBlindCount: Boolean = false
    ): NavDirections = ActionSdOtherNotesFragmentToGalleryFragment(
      fromPickup,
      attachmentRequired,
      hasSignature,
      action,
      hasSelectFromDevice,
      isBlindCount
    )

    fun actionSdOtherNotesFragmentToPhotoFragment(
      fromGallery: Boolean = false,
      attachmentRequired: Boolean = false,
      hasSignature: Boolean = false,
      fromSelector: Boolean = false,
      isBlindCount: Boolean = false
    ): NavDirections = ActionSdOtherNotesFragmentToPhotoFragment(
      fromGallery,
      attachmentRequired,
      hasSignature,
      fromSelector,
      isBlindCount
    )
  }
}
