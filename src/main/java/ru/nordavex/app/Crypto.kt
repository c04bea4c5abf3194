/*
 * Encrypts data for an RSA public key and decrypts the reply: seal makes a fresh AES-256 key,
 * wraps it with RSA-OAEP and encrypts with AES-GCM. It returns the key with the blob, and the
 * caller passes that key to open for the reply.
 */
package ru.nordavex.app

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Гибрид AES-256-GCM + RSA-OAEP SHA-1 (mgf1). */
object Crypto {
    private val rnd = SecureRandom()
    private const val VER: Byte = 1

    fun publicKey(b64: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(b64, Base64.DEFAULT)))

    /** → (aesKey, blob); blob = VER + RSA-обёрнутый ключ + iv(12) + шифртекст. */
    fun seal(pub: PublicKey, plain: ByteArray): Pair<ByteArray, ByteArray> {
        // A new random key on each call, so each request/reply pair has its own key.
        val key = ByteArray(32).also(rnd::nextBytes)
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply { init(Cipher.ENCRYPT_MODE, pub) }
        val wrapped = rsa.doFinal(key)
        val iv = ByteArray(12).also(rnd::nextBytes)
        val aes = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // The version byte is both AAD and the blob's first byte, and the receiver's GCM tag
            // check needs them to match.
            updateAAD(byteArrayOf(VER))
        }
        return key to (byteArrayOf(VER) + wrapped + iv + aes.doFinal(plain))
    }

    /** Расшифровка ответа ключом из seal: body = iv(12) + шифртекст, AAD = 2. */
    fun open(key: ByteArray, body: ByteArray): ByteArray {
        val aes = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The IV is the first 12 bytes of body, and a body shorter than that throws.
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, body, 0, 12))
            // The reply's AAD is 2, not VER, so a blob authenticated with VER fails the tag check
            // here.
            updateAAD(byteArrayOf(2))
        }
        return aes.doFinal(body, 12, body.size - 12)
    }
}
