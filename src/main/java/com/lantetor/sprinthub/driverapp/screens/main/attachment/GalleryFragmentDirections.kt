/*
 * Builds the NavDirections for each navigation action that leaves the gallery screen. The
 * companion factories are the only way to create them. Actions that carry arguments return private
 * data classes, which pair a fixed action id with a Bundle built from their fields. Actions
 * without arguments return ActionOnlyNavDirections instead.
 */
package com.lantetor.sprinthub.driverapp.screens.main.attachment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class GalleryFragmentDirections private constructor() {
  /**
   * The defaults mirror the factory's own defaults. Calling the factory with no arguments gives
   * fromGallery true and the other four flags false.
   */
  private data class ActionGalleryFragmentToPhotoFragment(
    val isBlindCount: Boolean = false,
    val fromGallery: Boolean = true,
    val attachmentRequired: Boolean = false,
    val hasSignature: Boolean = false,
    val fromSelector: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_galleryFragment_to_photoFragment

    /**
     * Every field is written, even when it holds its default, so the bundle always contains all
     * five keys.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("isBlindCount", this.isBlindCount)
      result.putBoolean("fromGallery", this.fromGallery)
      result.putBoolean("attachmentRequired", this.attachmentRequired)
      result.putBoolean("hasSignature", this.hasSignature)
      result.putBoolean("fromSelector", this.fromSelector)
      return result
    }
  }

  /**
   * userId has no default, so every caller has to supply it, and it is stored with putInt.
   */
  private data class ActionGalleryFragmentToSignatureFragment(
    val userId: Int,
    val isBlindCount: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_galleryFragment_to_signatureFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putInt("userId", this.userId)
      result.putBoolean("isBlindCount", this.isBlindCount)
      return result
    }
  }

  /**
   * tenant is a non-null String and has no default, so every caller has to pass a value.
   */
  private data class ActionGalleryFragmentToLpNotesFragment(
    val tenant: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_galleryFragment_to_lpNotesFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("tenant", this.tenant)
      return result
    }
  }

  companion object {
    /**
     * Carries only the action id, with no arguments.
     */
    fun actionGalleryFragmentToImageFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_galleryFragment_to_imageFragment)

    fun actionGalleryFragmentToPhotoFragment(
      isBlindCount: Boolean = false,
      fromGallery: Boolean = true,
      attachmentRequired: Boolean = false,
      hasSignature: Boolean = false,
      fromSelector: Boolean = false
    ): NavDirections =
        ActionGalleryFragmentToPhotoFragment(isBlindCount, fromGallery, attachmentRequired,
        hasSignature, fromSelector)

    fun actionGalleryFragmentToSignatureFragment(userId: Int, isBlindCount: Boolean = false):
        NavDirections = ActionGalleryFragmentToSignatureFragment(userId, isBlindCount)

    /**
     * Like the image action, this one carries only its action id and no arguments.
     */
    fun actionGalleryFragmentToLdSummaryFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_galleryFragment_to_ldSummaryFragment)

    fun actionGalleryFragmentToLpNotesFragment(tenant: String): NavDirections =
        ActionGalleryFragmentToLpNotesFragment(tenant)
  }
}
