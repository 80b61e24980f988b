/*
 * Holds the signature screen's navigation arguments and converts them to and from a Bundle, using
 * the keys "userId" and "isBlindCount".
 */
package com.lantetor.sprinthub.driverapp.screens.main.attachment

import android.os.Bundle
import androidx.navigation.NavArgs

data class SignatureFragmentArgs(
    val userId: Int,
    val isBlindCount: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("userId", this.userId)
        result.putBoolean("isBlindCount", this.isBlindCount)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SignatureFragmentArgs {
            bundle.classLoader = SignatureFragmentArgs::class.java.classLoader
            val __userId : Int
            // userId is required, so a Bundle without it throws IllegalArgumentException.
            if (bundle.containsKey("userId")) {
                __userId = bundle.getInt("userId")
            } else {
                throw IllegalArgumentException("Required argument \"userId\" is missing and does not have an android:defaultValue")
            }
            val __isBlindCount : Boolean
            // A missing isBlindCount falls back to false, which matches the constructor default.
            if (bundle.containsKey("isBlindCount")) {
                __isBlindCount = bundle.getBoolean("isBlindCount")
            } else {
                __isBlindCount = false
            }
            return SignatureFragmentArgs(__userId, __isBlindCount)
        }
    }
}
