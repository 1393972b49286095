/*
 * Encrypts and decrypts strings with one AES key kept in the Android keystore, and stores each
 * result as three Base64 fields. Building an instance loads the keystore and creates the key under
 * its alias when absent, so seal and open can later fetch it by alias. seal lets the cipher choose
 * a fresh IV, then splits the last 16 bytes of the output off as the tag. open joins ciphertext
 * and tag again and decrypts with the stored IV, and the credential helpers pass JSON through the
 * same pair.
 */
package com.solmevio.optionswheelhouse.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * VaultManager (AndroidKeyStore crypto settings)
 * ----------------------------------------------
 * Root of trust: an AES-256-GCM key created inside the AndroidKeyStore.
 * - We use Galois/Counter Mode (GCM), which provides confidentiality **and** integrity
 *   (it detects any tampering with IV/ciphertext).
 */
class VaultManager {

    /**
     * load(null) initializes the keystore provider without an input stream and must run before
     * containsAlias or getEntry are called.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    init {
        // Ensure the AES master key exists in the AndroidKeyStore.
        ensureMasterKeyExists()
    }

    data class SealedData(
        val iv: String,          // Base64 nonce/IV (12 bytes)
        val tag: String,         // Base64 GCM tag (16 bytes)
        val ciphertext: String   // Base64 ciphertext
    )

    // --------------------------------------------------------------------------------------------
    // Keystore bootstrapping
    // --------------------------------------------------------------------------------------------

    // Generates the AES key inside AndroidKeyStore (if missing).
    private fun ensureMasterKeyExists() {
        /**
         * A key is generated only when the alias is missing, so an existing key survives new
         * instances and data sealed earlier stays readable.
         */
        if (!keyStore.containsAlias(MASTER_KEY_ALIAS)) {
            val keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

            // The key allows both encrypt and decrypt because the same key both seals and opens.
            val spec = KeyGenParameterSpec.Builder(
                MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()

            keyGenerator.init(spec)
            keyGenerator.generateKey()
        }
    }

    private fun getMasterKey(): SecretKey {
        // The cast throws if the alias holds anything other than a secret key entry; the init
        // block makes sure the alias exists.
        val entry = keyStore.getEntry(MASTER_KEY_ALIAS, null) as KeyStore.SecretKeyEntry
        return entry.secretKey
    }

    // --------------------------------------------------------------------------------------------
    // Encrypt/decrypt helpers (GCM)
    // --------------------------------------------------------------------------------------------

    fun seal(value: String): SealedData {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied, so the provider generates one, which must be read back and stored or
        // the data cannot be opened.
        cipher.init(Cipher.ENCRYPT_MODE, getMasterKey())
        val iv = cipher.iv
        val encryptedWithTag = cipher.doFinal(value.toByteArray(Charsets.UTF_8))

        val tagLength = TAG_SIZE / 8 // 16 bytes
        // For a 5-byte input, doFinal returns 21 bytes: indexes 0 to 4 are ciphertext and 5 to 20
        // are the tag.
        val ciphertextBytes = encryptedWithTag.copyOfRange(0, encryptedWithTag.size - tagLength)
        val tagBytes = encryptedWithTag.copyOfRange(encryptedWithTag.size - tagLength, encryptedWithTag.size)

        return SealedData(
            iv = Base64.encodeToString(iv, Base64.NO_WRAP),
            tag = Base64.encodeToString(tagBytes, Base64.NO_WRAP),
            ciphertext = Base64.encodeToString(ciphertextBytes, Base64.NO_WRAP)
        )
    }

    fun open(sealed: SealedData): String {
        val iv = Base64.decode(sealed.iv, Base64.NO_WRAP)
        val tag = Base64.decode(sealed.tag, Base64.NO_WRAP)
        val ciphertext = Base64.decode(sealed.ciphertext, Base64.NO_WRAP)

        // GCM decryption expects the tag after the ciphertext, which is the layout doFinal
        // produced in seal.
        val withTag = ciphertext + tag

        val cipher = Cipher.getInstance(TRANSFORMATION)
        val gcmSpec = GCMParameterSpec(TAG_SIZE, iv)
        cipher.init(Cipher.DECRYPT_MODE, getMasterKey(), gcmSpec)

        // doFinal throws if the tag does not verify, for example when the IV, tag or ciphertext
        // was changed or a different key is used.
        return String(cipher.doFinal(withTag), Charsets.UTF_8)
    }

    // Convenience functions for storing/retrieving credential blobs.
    fun sealCredentials(credentials: BrokerCredentials): SealedData =
        seal(Json.encodeToString(credentials))

    /**
     * Decoding throws if the opened text is not JSON matching BrokerCredentials.
     */
    fun openCredentials(sealed: SealedData): BrokerCredentials =
        Json.decodeFromString<BrokerCredentials>(open(sealed))

    companion object {
        // Key alias inside Android Keystore.
        private const val MASTER_KEY_ALIAS = "VaultMasterKey"

        // AES-GCM parameters
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_SIZE = 128 // bits (16 bytes)
        private const val IV_SIZE = 12   // bytes (96-bit nonce ideal for GCM)
    }
}
