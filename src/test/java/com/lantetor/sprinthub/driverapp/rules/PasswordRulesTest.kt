/*
 * Encrypts a password with CryptUtils under one device id and checks that the stored form differs.
 * It then decrypts it back under the same id and checks that decrypting under another id does not
 * return the password.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.utils.CryptUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.Cipher

/** The stored password: AES-CBC keyed by SHA-256 of the device id, Base64 in the preferences. */
@RunWith(RobolectricTestRunner::class)
class PasswordRulesTest {
    @Test
    fun passwordRoundTripsOnTheDeviceThatStoredItOnly() {
        val stored = CryptUtils.getEncryptDecrypt(Cipher.ENCRYPT_MODE, "LabDriver#1", "5f1c0a7e9d2b4c63")
        assertNotEquals("LabDriver#1", stored)
        assertEquals("LabDriver#1", CryptUtils.getEncryptDecrypt(Cipher.DECRYPT_MODE, stored, "5f1c0a7e9d2b4c63"))
        // runCatching turns a thrown decryption error into null, so the check passes whether the
        // wrong id throws or yields other text.
        assertNotEquals("LabDriver#1", runCatching { CryptUtils.getEncryptDecrypt(Cipher.DECRYPT_MODE, stored, "0000000000000000") }.getOrNull())
    }
}
