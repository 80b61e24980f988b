/*
 * Holds the notes screen's single required "tenant" argument and converts it to and from a Bundle
 * under that key.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.os.Bundle
import androidx.navigation.NavArgs

data class LpNotesFragmentArgs(
  val tenant: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("tenant", this.tenant)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LpNotesFragmentArgs {
      // The class loader is set on the bundle before any value is read from it.
      bundle.setClassLoader(LpNotesFragmentArgs::class.java.classLoader)
      val __tenant : String?
      if (bundle.containsKey("tenant")) {
        __tenant = bundle.getString("tenant")
        if (__tenant == null) {
          throw IllegalArgumentException("Argument \"tenant\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"tenant\" is missing and does not have an android:defaultValue")
      }
      return LpNotesFragmentArgs(__tenant)
    }
  }
}
