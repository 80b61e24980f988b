/*
 * Carries the required "tenant" string into the details screen and converts it to and from a
 * Bundle under the key "tenant". fromBundle sets the class loader, then throws
 * IllegalArgumentException if the key is absent or holds null, so every instance it returns has a
 * non-null tenant.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.os.Bundle
import androidx.navigation.NavArgs

data class LpDetailsFragmentArgs(
  val tenant: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("tenant", this.tenant)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LpDetailsFragmentArgs {
      bundle.setClassLoader(LpDetailsFragmentArgs::class.java.classLoader)
      val __tenant : String?
      if (bundle.containsKey("tenant")) {
        __tenant = bundle.getString("tenant")
        if (__tenant == null) {
          throw IllegalArgumentException("Argument \"tenant\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"tenant\" is missing and does not have an android:defaultValue")
      }
      return LpDetailsFragmentArgs(__tenant)
    }
  }
}
