/*
 * Creates navigation requests from the laboratory pickup details screen to three destinations: a
 * quantity screen, a gallery and a photo screen. Each private data class pairs one navigation
 * action id with the arguments for that action. The companion factories are the only way to build
 * them, and they return them as plain NavDirections. Arguments are copied into a new Bundle under
 * fixed string keys each time the navigation controller asks for them.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

/**
 * The private constructor means no instance is made; callers use only the companion functions.
 */
class LpDetailsFragmentDirections private constructor() {
  private data class ActionLpDetailsFragmentToLpQuantityFragment(
    public val tenant: String
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_lpDetailsFragment_to_lpQuantityFragment

    /**
     * A fresh Bundle is built on every call, so changes made to a returned Bundle do not affect
     * this directions object.
     */
    public override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("tenant", this.tenant)
      return result
    }
  }

  private data class ActionLpDetailsFragmentToGalleryFragment(
    public val fromPickup: Boolean = true,
    public val attachmentRequired: Boolean = false,
    public val hasSignature: Boolean = false,
    public val action: String? = null,
    public val hasSelectFromDevice: Boolean = false,
    public val isBlindCount: Boolean = false
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_lpDetailsFragment_to_galleryFragment

    public override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("fromPickup", this.fromPickup)
      result.putBoolean("attachmentRequired", this.attachmentRequired)
      result.putBoolean("hasSignature", this.hasSignature)
      // action is nullable, so the key is written even when there is no action, holding null.
      result.putString("action", this.action)
      result.putBoolean("hasSelectFromDevice", this.hasSelectFromDevice)
      result.putBoolean("isBlindCount", this.isBlindCount)
      return result
    }
  }

  private data class ActionLpDetailsFragmentToPhotoFragment(
    public val fromGallery: Boolean = false,
    public val attachmentRequired: Boolean = false,
    public val hasSignature: Boolean = false,
    public val fromSelector: Boolean = false,
    public val isBlindCount: Boolean = false
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_lpDetailsFragment_to_photoFragment

    public override fun getArguments(): Bundle {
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
    public fun actionLpDetailsFragmentToLpQuantityFragment(tenant: String): NavDirections =
        ActionLpDetailsFragmentToLpQuantityFragment(tenant)

    /**
     * Called with no arguments, this yields fromPickup true, action null and every other flag
     * false; these defaults repeat those of the data class.
     */
    public fun actionLpDetailsFragmentToGalleryFragment(
      fromPickup: Boolean = true,
      attachmentRequired: Boolean = false,
      hasSignature: Boolean = false,
      action: String? = null,
      hasSelectFromDevice: Boolean = false,
      isBlindCount: Boolean = false
    ): NavDirections = ActionLpDetailsFragmentToGalleryFragment(fromPickup, attachmentRequired,
        hasSignature, action, hasSelectFromDevice, isBlindCount)

    /**
     * Unlike the gallery route, every flag here defaults to false, including fromGallery.
     */
    public fun actionLpDetailsFragmentToPhotoFragment(
      fromGallery: Boolean = false,
      attachmentRequired: Boolean = false,
      hasSignature: Boolean = false,
      fromSelector: Boolean = false,
      isBlindCount: Boolean = false
    ): NavDirections = ActionLpDetailsFragmentToPhotoFragment(fromGallery, attachmentRequired,
        hasSignature, fromSelector, isBlindCount)
  }
}
