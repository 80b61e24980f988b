/*
 * Builds the navigation actions that lead away from the details screen: one to the summary screen
 * with no arguments, and one to the gallery screen with six arguments. Callers get a NavDirections
 * object from the companion functions. The private data class holds the values until getArguments
 * packs them into a Bundle under fixed string keys, and the receiving screen must read them by
 * those same names.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

/**
 * The private constructor stops the class from being instantiated, so it is used only through its
 * companion functions.
 */
class LdDetailsFragmentDirections private constructor() {
  private data class ActionLdDetailsFragmentToGalleryFragment(
    val isBlindCount: Boolean = false,
    val fromPickup: Boolean = false,
    val hasSignature: Boolean = true,
    val attachmentRequired: Boolean = false,
    val action: String? = null,
    val hasSelectFromDevice: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_ldDetailsFragment_to_galleryFragment

    /**
     * Every key is written on each call, so defaults such as hasSignature=true reach the gallery
     * even when the caller did not set them.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("isBlindCount", this.isBlindCount)
      result.putBoolean("fromPickup", this.fromPickup)
      result.putBoolean("hasSignature", this.hasSignature)
      result.putBoolean("attachmentRequired", this.attachmentRequired)
      // When action is null, putString still stores the key with a null value rather than leaving
      // it out.
      result.putString("action", this.action)
      result.putBoolean("hasSelectFromDevice", this.hasSelectFromDevice)
      return result
    }
  }

  companion object {
    fun actionLdDetailsFragmentToLdSummaryFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_ldDetailsFragment_to_ldSummaryFragment)

    /**
     * These defaults match the data class defaults, so calling with no arguments gives
     * isBlindCount=false and hasSignature=true.
     */
    fun actionLdDetailsFragmentToGalleryFragment(
      isBlindCount: Boolean = false,
      fromPickup: Boolean = false,
      hasSignature: Boolean = true,
      attachmentRequired: Boolean = false,
      action: String? = null,
      hasSelectFromDevice: Boolean = false
    ): NavDirections = ActionLdDetailsFragmentToGalleryFragment(
        isBlindCount,
        fromPickup,
        hasSignature,
        attachmentRequired,
        action,
        hasSelectFromDevice
    )
  }
}
