/*
 * Carries the single fromScan flag for the hand-off details screen and converts it to and from a
 * Bundle.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.os.Bundle
import androidx.navigation.NavArgs

public data class LpHandOffDetailsFragmentArgs(
  public val fromScan: Boolean = false
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putBoolean("fromScan", this.fromScan)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): LpHandOffDetailsFragmentArgs {
      bundle.classLoader = LpHandOffDetailsFragmentArgs::class.java.classLoader
      val __fromScan : Boolean
      // A missing key yields false, the same as the constructor default, so an empty Bundle gives
      // fromScan false.
      if (bundle.containsKey("fromScan")) {
        __fromScan = bundle.getBoolean("fromScan")
      } else {
        __fromScan = false
      }
      return LpHandOffDetailsFragmentArgs(__fromScan)
    }
  }
}
