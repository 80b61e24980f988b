/*
 * Carries the quantities screen's single required argument, an Int stored under the key
 * "blindCount" in a Bundle. toBundle and fromBundle convert the value in each direction.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class LdQuantitiesFragmentArgs(
  val blindCount: Int
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("blindCount", this.blindCount)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LdQuantitiesFragmentArgs {
      bundle.setClassLoader(LdQuantitiesFragmentArgs::class.java.classLoader)
      val __blindCount : Int
      // The key is checked first because getInt returns 0 for a missing key, which would look like
      // a real count of zero.
      if (bundle.containsKey("blindCount")) {
        __blindCount = bundle.getInt("blindCount")
      } else {
        throw IllegalArgumentException("Required argument \"blindCount\" is missing and does not have an android:defaultValue")
      }
      return LdQuantitiesFragmentArgs(__blindCount)
    }
  }
}
