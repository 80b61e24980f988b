/*
 * Carries the single boolean navigation argument isBlindCount to LdDetailsFragment, written to and
 * read from a Bundle under the key isBlindCount.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import android.os.Bundle
import androidx.navigation.NavArgs

data class LdDetailsFragmentArgs(
    val isBlindCount: Boolean = false

) : NavArgs {
    
    fun toBundle() = Bundle().apply {
        putBoolean("isBlindCount",isBlindCount)
    }
    
    companion object {
        @JvmStatic

        fun fromBundle(bundle: Bundle): LdDetailsFragmentArgs {
            bundle.classLoader = LdDetailsFragmentArgs::class.java.classLoader
            // A bundle without the key yields false, the same as the constructor default.
            return LdDetailsFragmentArgs(
                isBlindCount = if (bundle.containsKey("isBlindCount")) bundle.getBoolean("isBlindCount") else false

            )
        }
    }
}
