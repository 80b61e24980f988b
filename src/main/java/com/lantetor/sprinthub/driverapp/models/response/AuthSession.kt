/*
 * Holds the session returned by authentication and turns it, together with the typed credentials,
 * into a DriverAuth whose password is stored encrypted rather than as typed.
 */
package com.lantetor.sprinthub.driverapp.models.response

import android.content.Context
import com.lantetor.sprinthub.driverapp.utils.CryptUtils
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import javax.crypto.Cipher

data class AuthSession(
    val accessToken: String,
    val encryptedAccessToken: String,
    val expireInSeconds: Long,
    val passwordResetCode: Any,
    val refreshToken: String,
    val requiresTwoFactorVerification: Boolean,
    val returnUrl: Any,
    val shouldResetPassword: Boolean,
    val twoFactorAuthProviders: Any,
    val twoFactorRememberClientToken: Any,
    val userId: Long
) {
    fun toDriverAuth(context: Context, username: String, password: String): DriverAuth {
        val key: String = MobileUtils.getDeviceId(context)
        // The mode passes the encrypt direction to the shared encrypt/decrypt helper.
        val encPassword = CryptUtils.getEncryptDecrypt(Cipher.ENCRYPT_MODE, password, key)
        // The DriverAuth keeps the encrypted password, the session's expiry in seconds and the
        // access token; the refresh token is not carried over.
        return DriverAuth(username,
        encPassword,
            expireInSeconds,
            accessToken
        )
    }
}
