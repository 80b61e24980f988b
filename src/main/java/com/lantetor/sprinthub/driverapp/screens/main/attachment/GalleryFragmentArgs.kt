/*
 * Converts the gallery screen's six navigation arguments between a Bundle and a typed value
 * object. toBundle writes each field under a key spelled exactly like its property. fromBundle
 * reads those same keys back and uses the constructor default for any key the bundle lacks. A
 * field added or renamed has to change in the constructor, toBundle and fromBundle together.
 */
package com.lantetor.sprinthub.driverapp.screens.main.attachment

import android.os.Bundle
import androidx.navigation.NavArgs

data class GalleryFragmentArgs(
  val fromPickup: Boolean = true,
  val attachmentRequired: Boolean = false,
  val hasSignature: Boolean = false,
  val action: String? = null,
  val hasSelectFromDevice: Boolean = false,
  val isBlindCount: Boolean = false
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putBoolean("fromPickup", this.fromPickup)
    result.putBoolean("attachmentRequired", this.attachmentRequired)
    result.putBoolean("hasSignature", this.hasSignature)
    result.putString("action", this.action)
    result.putBoolean("hasSelectFromDevice", this.hasSelectFromDevice)
    result.putBoolean("isBlindCount", this.isBlindCount)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): GalleryFragmentArgs {
      // Points the bundle at this class's loader before any value is read.
      bundle.classLoader = GalleryFragmentArgs::class.java.classLoader
      val fromPickup : Boolean
      // The containsKey check is what makes a missing key give true, because getBoolean alone
      // would return false for it.
      if (bundle.containsKey("fromPickup")) {
        fromPickup = bundle.getBoolean("fromPickup")
      } else {
        fromPickup = true
      }
      val attachmentRequired : Boolean
      if (bundle.containsKey("attachmentRequired")) {
        attachmentRequired = bundle.getBoolean("attachmentRequired")
      } else {
        attachmentRequired = false
      }
      val hasSignature : Boolean
      if (bundle.containsKey("hasSignature")) {
        hasSignature = bundle.getBoolean("hasSignature")
      } else {
        hasSignature = false
      }
      // A missing key and a key stored with null both end up as null here.
      val action : String?
      if (bundle.containsKey("action")) {
        action = bundle.getString("action")
      } else {
        action = null
      }
      val hasSelectFromDevice : Boolean
      if (bundle.containsKey("hasSelectFromDevice")) {
        hasSelectFromDevice = bundle.getBoolean("hasSelectFromDevice")
      } else {
        hasSelectFromDevice = false
      }
      val isBlindCount : Boolean
      if (bundle.containsKey("isBlindCount")) {
        isBlindCount = bundle.getBoolean("isBlindCount")
      } else {
        isBlindCount = false
      }
      return GalleryFragmentArgs(fromPickup, attachmentRequired, hasSignature, action,
          hasSelectFromDevice, isBlindCount)
    }
  }
}
