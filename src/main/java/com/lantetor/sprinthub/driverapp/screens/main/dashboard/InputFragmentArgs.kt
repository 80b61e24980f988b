/*
 * Moves the input screen's single "fromDashboard" flag into and out of a Bundle, using the key
 * both Directions classes write.
 */
package com.lantetor.sprinthub.driverapp.screens.main.dashboard

import android.os.Bundle
import androidx.navigation.NavArgs

data class InputFragmentArgs(
  val fromDashboard: Boolean = true
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putBoolean("fromDashboard", this.fromDashboard)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): InputFragmentArgs {
      bundle.setClassLoader(InputFragmentArgs::class.java.classLoader)
      val fromDashboard : Boolean
      // A missing key falls back to true, like the constructor default, so a bundle without this
      // argument reads as coming from the dashboard.
      if (bundle.containsKey("fromDashboard")) {
        fromDashboard = bundle.getBoolean("fromDashboard")
      } else {
        fromDashboard = true
      }
      return InputFragmentArgs(fromDashboard)
    }
  }
}
