/*
 * Carries the tenant and pickupNotes navigation arguments and converts them to and from a Bundle
 * under those key names. fromBundle rejects a bundle that lacks either key or holds a null tenant,
 * but pickupNotes may be null.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.os.Bundle
import androidx.navigation.NavArgs

data class LpSummaryFragmentArgs(
	val tenant: String,
	val pickupNotes: String?
) : NavArgs {
	@Suppress("CAST_NEVER_SUCCEEDS")
	fun toBundle(): Bundle {
		val result = Bundle()
		result.putString("tenant", this.tenant)
		result.putString("pickupNotes", this.pickupNotes)
		return result
	}

	companion object {
		@JvmStatic
		fun fromBundle(bundle: Bundle): LpSummaryFragmentArgs {
			// This sets the class loader the bundle uses when it unpacks its values.
			bundle.setClassLoader(LpSummaryFragmentArgs::class.java.classLoader)
			val __tenant : String?
			if (bundle.containsKey("tenant")) {
				__tenant = bundle.getString("tenant")
				// A present key with a null value is rejected, because tenant is non-null.
				if (__tenant == null) {
					throw IllegalArgumentException("Argument \"tenant\" is marked as non-null but was passed a null value.")
				}
			} else {
				throw IllegalArgumentException("Required argument \"tenant\" is missing and does not have an android:defaultValue")
			}
			val __pickupNotes : String?
			if (bundle.containsKey("pickupNotes")) {
				__pickupNotes = bundle.getString("pickupNotes")
			} else {
				throw IllegalArgumentException("Required argument \"pickupNotes\" is missing and does not have an android:defaultValue")
			}
			return LpSummaryFragmentArgs(__tenant, __pickupNotes)
		}
	}
}
