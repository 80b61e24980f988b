/*
 * Encrypts and decrypts strings with AES/CBC using a key hashed from a device identifier, and
 * produces MD5 hex digests. getEncryptDecrypt derives the key through generateKey and Base64-wraps
 * the ciphertext, so a value encrypted with one identifier decrypts only with that same
 * identifier.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.util.Base64
import java.math.BigInteger
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CryptUtils {
    companion object {
        const val TAG = "Password"
        fun getEncryptDecrypt(mode: Int, toChange: String, deviceId: String): String {
            val secretKey: SecretKeySpec = generateKey(deviceId)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // A fresh zero-filled array of the block size, 16 bytes for AES, so decryption
            // rebuilds the same IV without storing it.
            val iv = ByteArray(cipher.blockSize)
            val ivParameterSpec = IvParameterSpec(iv)
            cipher.init(mode, secretKey, ivParameterSpec)
            return if (mode == Cipher.ENCRYPT_MODE) Base64.encodeToString(
                cipher.doFinal(toChange.toByteArray()), Base64.DEFAULT
            ) else {
                String(cipher.doFinal(Base64.decode(toChange, Base64.DEFAULT)))
            }
        }

        private fun generateKey(password: String): SecretKeySpec {
            val digest: MessageDigest
            digest = MessageDigest.getInstance("SHA-256")
            val bytes = password.toByteArray()
            digest.update(bytes, 0, bytes.size)
            val keyBytes = digest.digest()
            return SecretKeySpec(keyBytes, "AES")
        }

        fun md5(value: String): String {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(value.toByteArray())
            // BigInteger drops leading zero bytes, so padding to 32 hex digits restores the full
            // digest width.
            return BigInteger(1, digest).toString(16).padStart(32, '0')
        }
    }
}
