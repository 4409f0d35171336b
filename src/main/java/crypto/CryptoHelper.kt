/*
 * Encrypts and decrypts strings with AES keyed by the SHA-256 digest of a text secret, carrying
 * the ciphertext as Base64, and builds the JSON wrapper for subscription data.
 */
package crypto

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The encoding of the encrypted request and answer fields (plat_data, extra_data, extra_data2,
 * cro_extra_data) shared with the game's server: AES (ECB, PKCS5 padding) under the SHA-256 of the
 * app's secret, as Base64 text.
 */
object CryptoHelper {
    private fun cipher(mode: Int, key: String): Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
        // A SHA-256 digest is always 32 bytes, so a secret text of any length gives a 256-bit AES
        // key; the secret's UTF-8 bytes are hashed.
        init(mode, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES"))
    }

    fun encrypt(text: String, key: String): String =
        Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.toByteArray()))

    fun decrypt(text: String, key: String): String =
        String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text)))

    /**
     * The subscription's plat_data: the purchase's original JSON and its pricing phases JSON (or
     * null), each kept as the exact text.
     */
    fun buildPlatData(originalJson: String, phasesJson: String?): String = JsonObject().apply {
        addProperty("original_json", originalJson)
        addProperty("pricing_phases", phasesJson)
    }.toString()
}
