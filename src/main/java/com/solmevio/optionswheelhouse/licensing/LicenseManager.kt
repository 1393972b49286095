/*
 * Manages a signed license and this device's activation of it. importLicense checks a license
 * document against a built-in Ed25519 public key and stores it in the row returned by
 * licenseDao().getLicense(). activate then sends the license to ActivationApi, signed with a
 * per-device Ed25519 key, and stores the returned certificate in the same row. getLicenseState
 * rereads that row and checks the signature, expiry and certificate again on every call;
 * isLicensed, getEntitlements and refreshActivation all build on its result. The device key pair
 * is created on first use and kept only as VaultManager sealed data, which is opened for each
 * signature.
 */
package com.solmevio.optionswheelhouse.licensing

import android.os.Build
import android.util.Base64
import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.Ed25519Verify
import com.solmevio.optionswheelhouse.api.ActivationApi
import com.solmevio.optionswheelhouse.api.ActivationRequest
import com.solmevio.optionswheelhouse.api.CertificateDocument
import com.solmevio.optionswheelhouse.api.CertificatePayload
import com.solmevio.optionswheelhouse.api.SignedActivationRequest
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.db.LicenseEntity
import com.solmevio.optionswheelhouse.security.VaultManager
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class LicenseManager(
    private val database: AppDatabase,
    private val activationApi: ActivationApi,
    private val vaultManager: VaultManager
) {
    /**
     * Result of getLicenseState: payload is filled whenever the license parsed, even if isValid is
     * false, and needsRefresh is only set on the valid path when the certificate's refreshBy has
     * passed or cannot be parsed.
     */
    data class LicenseState(
        val payload: LicensePayload?,
        val isValid: Boolean,
        val error: String? = null,
        val needsRefresh: Boolean = false
    )

    /**
     * Either the owner flag or a licenseId of "owner" is enough, compared after trimming and
     * ignoring case, so " OWNER " also counts.
     */
    internal fun isOwner(payload: LicensePayload): Boolean =
        payload.owner || payload.licenseId.trim().equals("owner", ignoreCase = true)

    data class Entitlements(
        val isOwner: Boolean,
        val products: List<String>,
        val dailyCredits: Int?, // Null means unlimited
        val allowedIntervals: List<Int>
    ) {
        /** True when products holds productId, i.e. the license (or a free entry) covers it. */
        fun hasModule(productId: String): Boolean = products.contains(productId)
    }

    /**
     * Opens the sealed private key, signs the UTF-8 bytes of payload, and returns the PEM public
     * key with the signature in unwrapped Base64, so a receiver can check it against the same key
     * that was used during activation.
     */
    suspend fun signDevicePayload(payload: String): DeviceSignature {
        val identity = getOrCreateDeviceIdentity()
        val sealed = VaultManager.SealedData(identity.privateKeyIv, identity.privateKeyTag, identity.privateKeyCiphertext)
        val rawPrivateKey = android.util.Base64.decode(vaultManager.open(sealed), android.util.Base64.DEFAULT)
        val signer = Ed25519Sign(rawPrivateKey)
        val signature = signer.sign(payload.toByteArray(Charsets.UTF_8))
        return DeviceSignature(
            publicKey = identity.publicKey,
            signature = android.util.Base64.encodeToString(signature, android.util.Base64.NO_WRAP)
        )
    }

    /**
     * Returns false on any failure, including Base64 decoding; Tink's Ed25519Verify.verify throws
     * when the signature does not match, and the catch turns that into false, so reaching true
     * means it passed.
     */
    fun verifyLicense(document: LicenseDocument): Boolean {
        return try {
            val publicKeyBytes = android.util.Base64.decode(LICENSE_PUBLIC_KEY_BASE64, android.util.Base64.DEFAULT)
            
            // If the key is in X.509/SPKI format, the last 32 bytes are the raw Ed25519 key.
            // X.509 header for Ed25519 is 12 bytes: 302a300506032b6570032100
            val rawKey = if (publicKeyBytes.size == 44) publicKeyBytes.takeLast(32).toByteArray() else publicKeyBytes
            
            val verifier = Ed25519Verify(rawKey)
            // The signature is checked against the compact JSON text of the parsed payload object,
            // so the signer must have signed that same serialized form.
            val signedBytes = document.signedPayload.toString().toByteArray(Charsets.UTF_8)
            val signatureBytes = android.util.Base64.decode(document.signature, android.util.Base64.DEFAULT)
            verifier.verify(signatureBytes, signedBytes)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Order: parse, verify signature, reject expiry, store, then activate; any failure before the
     * store leaves the existing row untouched.
     */
    suspend fun importLicense(jsonContent: String): Result<Unit> {
        return try {
            val document = json.decodeFromString<LicenseDocument>(jsonContent)
            if (!verifyLicense(document)) {
                return Result.failure(Exception("License signature is invalid."))
            }

            if (document.payload.expiresAt != null) {
                // Instant.parse throws on a malformed date, and the outer catch returns that as a
                // failure.
                val expires = Instant.parse(document.payload.expiresAt)
                if (Instant.now().isAfter(expires)) throw IllegalArgumentException("License has expired.")
            }

            val identity = getOrCreateDeviceIdentity()
            // getOrCreateDeviceIdentity has already made sure a row exists, so the copy keeps the
            // device keys and changes only the license and activation fields.
            val current = database.licenseDao().getLicense() ?: LicenseEntity(
                licenseJson = "", deviceId = identity.deviceId, devicePublicKey = identity.publicKey,
                devicePrivateKeyIv = "", devicePrivateKeyTag = "", devicePrivateKeyCiphertext = ""
            )

            // The license is stored before activation is attempted.
            database.licenseDao().insert(
                current.copy(licenseJson = jsonContent, activationJson = null)
            )

            // Activation failures return a failure here directly, yet the new license stays stored
            // with activationJson cleared, so getLicenseState reports "Not activated." until
            // activation succeeds.
            try {
                val state = activate(document, Build.MODEL)
                if (!state.isValid) {
                    // License is saved, but activation failed. 
                    return Result.failure(Exception("License saved, but activation failed: ${state.error}"))
                }
            } catch (activationError: Exception) {
                // Activation failed, but license is saved.
                return Result.failure(Exception("License saved, but activation failed: ${activationError.message}", activationError))
            }

            Result.success(Unit)
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    /**
     * Without a valid license only free products are allowed; owners get everything; otherwise a
     * product counts if the payload lists it or it is free.
     */
    suspend fun isLicensed(productId: String): Boolean {
        val state = getLicenseState()
        if (!state.isValid || state.payload == null) {
            return ProductRegistry.FREE_PRODUCT_IDS.contains(productId)
        }
        
        if (isOwner(state.payload)) return true
        return state.payload.products.contains(productId) || ProductRegistry.FREE_PRODUCT_IDS.contains(productId)
    }

    /**
     * Builds the limits from the payload's products; invalid licenses get the fixed defaults, and
     * owners get every registered product with dailyCredits null, meaning unlimited.
     */
    suspend fun getEntitlements(): Entitlements {
        val state = getLicenseState()
        if (!state.isValid || state.payload == null) {
            return Entitlements(false, ProductRegistry.FREE_PRODUCT_IDS, 13, listOf(30, 60))
        }

        if (isOwner(state.payload)) {
            return Entitlements(
                isOwner = true,
                products = ProductRegistry.products.map { it.id },
                dailyCredits = null, // Unlimited
                allowedIntervals = listOf(5, 15, 30, 60)
            )
        }

        // Starts from the same defaults as the unlicensed case and only widens them: credits take
        // the maximum and intervals are a union.
        var maxCredits: Int? = 13
        val allowedIntervals = mutableSetOf(30, 60)
        
        state.payload.products.forEach { productId ->
            val product = ProductRegistry.getById(productId) ?: return@forEach
            product.entitlements?.let { ent ->
                if (ent["unlimitedCredits"] == true) {
                    // Once null (unlimited) the value stays null, because the branch below keeps
                    // null as null. Example: products with dailyCredits 50 and 20 give max(13, 50)
                    // = 50, then max(50, 20) = 50.
                    maxCredits = null
                } else if (ent["dailyCredits"] is Int) {
                    val credits = ent["dailyCredits"] as Int
                    maxCredits = if (maxCredits == null) null else maxOf(maxCredits!!, credits)
                }
                
                (ent["allowedIntervals"] as? List<*>)?.let { list ->
                    allowedIntervals.addAll(list.filterIsInstance<Int>())
                }
            }
        }

        // Free product ids are appended to the licensed ones. Allowed intervals come back sorted,
        // so a product allowing [5, 15] gives [5, 15, 30, 60].
        return Entitlements(
            isOwner = false,
            products = state.payload.products + ProductRegistry.FREE_PRODUCT_IDS,
            dailyCredits = maxCredits,
            allowedIntervals = allowedIntervals.toList().sorted()
        )
    }

    /**
     * The fresh nonce and requestedAt make every request unique, and the device name is cut to 100
     * characters.
     */
    suspend fun activate(licenseDocument: LicenseDocument, deviceName: String): LicenseState {
        val identity = getOrCreateDeviceIdentity()
        val request = ActivationRequest(
            license = licenseDocument,
            deviceId = identity.deviceId,
            devicePublicKey = identity.publicKey,
            deviceName = deviceName.take(100),
            nonce = generateNonce(),
            requestedAt = Instant.now().toString()
        )

        val sealed = VaultManager.SealedData(
            iv = identity.privateKeyIv,
            tag = identity.privateKeyTag,
            ciphertext = identity.privateKeyCiphertext
        )
        // Opening the key and signing happen outside the try below, so errors there reach the
        // caller as exceptions; importLicense catches them.
        val rawPrivateKey = android.util.Base64.decode(vaultManager.open(sealed), android.util.Base64.DEFAULT)
        val signer = Ed25519Sign(rawPrivateKey)
        // The signature covers exactly this JSON encoding of the request, including default fields
        // because encodeDefaults is on.
        val canonical = json.encodeToString(ActivationRequest.serializer(), request).toByteArray(Charsets.UTF_8)
        val signature = android.util.Base64.encodeToString(signer.sign(canonical), android.util.Base64.NO_WRAP)

        try {
            val response = activationApi.activate(SignedActivationRequest(request, signature))

            // The row must already exist because getOrCreateDeviceIdentity created it; if it is
            // missing, the exception is caught below and becomes an invalid state.
            val existing = database.licenseDao().getLicense() ?: throw IllegalStateException("Identity lost")
            
            // Use the license from the response if provided, otherwise the one that was activated
            val licenseToSave = response.license ?: licenseDocument

            database.licenseDao().insert(
                existing.copy(
                    licenseJson = json.encodeToString(LicenseDocument.serializer(), licenseToSave),
                    activationJson = json.encodeToString(CertificateDocument.serializer(), response.certificate)
                )
            )
            // Rather than trusting the response, the stored license and certificate are checked
            // again by the same path that later reads use.
            return getLicenseState()
        } catch (exception: Exception) {
            // The catch covers the API call and the database write, and reports the license
            // payload with isValid false.
            return LicenseState(licenseDocument.payload, false, activationErrorMessage(exception))
        }
    }

    /**
     * A row with a non-empty public key is treated as the identity. Otherwise a new key pair is
     * made and a row with an empty licenseJson is inserted, which getLicenseState treats as not
     * licensed because that text does not parse.
     */
    private suspend fun getOrCreateDeviceIdentity(): DeviceIdentity {
        val existing = database.licenseDao().getLicense()
        if (existing != null && existing.devicePublicKey.isNotEmpty()) {
            return DeviceIdentity(existing.deviceId, existing.devicePublicKey, 
                existing.devicePrivateKeyIv, existing.devicePrivateKeyTag, existing.devicePrivateKeyCiphertext)
        }

        val keyPair = Ed25519Sign.KeyPair.newKeyPair()
        
        // The public key is stored as an SPKI PEM
        val publicKeyPem = exportSpkiPem(keyPair.publicKey)
        
        // The device id is the hex SHA-256 of the PEM text
        val digest = MessageDigest.getInstance("SHA-256")
        // The device id is 64 hex characters, since SHA-256 gives 32 bytes, and depends only on
        // the public key.
        val deviceId = bytesToHex(digest.digest(publicKeyPem.toByteArray(Charsets.UTF_8)))

        val privateKeyB64 = Base64.encodeToString(keyPair.privateKey, Base64.DEFAULT)
        // Only the sealed form of the Base64 private key is stored; signDevicePayload and activate
        // open it again for each signature.
        val sealed = vaultManager.seal(privateKeyB64)

        val entity = LicenseEntity(
            licenseJson = "", deviceId = deviceId, devicePublicKey = publicKeyPem,
            devicePrivateKeyIv = sealed.iv, devicePrivateKeyTag = sealed.tag, devicePrivateKeyCiphertext = sealed.ciphertext
        )
        database.licenseDao().insert(entity)
        return DeviceIdentity(deviceId, publicKeyPem, sealed.iv, sealed.tag, sealed.ciphertext)
    }

    private fun exportSpkiPem(rawPublicKey: ByteArray): String {
        // The 12-byte header plus the 32-byte key makes 44 bytes, the size that verifyLicense and
        // verifyActivation check for before they strip the header.
        val body = Base64.encodeToString(hexToBytes("302a300506032b6570032100") + rawPublicKey, Base64.NO_WRAP)
        return "-----BEGIN PUBLIC KEY-----\n" + body + "\n-----END PUBLIC KEY-----\n"
    }

    private fun hexToBytes(hex: String): ByteArray {
        // Each pair of hex digits becomes one byte, e.g. "2a" becomes 42.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * 16 random bytes give a 32-character hex nonce.
     */
    private fun generateNonce(): String = bytesToHex(ByteArray(16).also(SecureRandom()::nextBytes))

    /**
     * For a Byte, %02x gives the unsigned value, so -1 becomes "ff" and 10 becomes "0a".
     */
    private fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Mirrors the LicenseEntity key columns; the three privateKey fields are the parts of a
     * VaultManager SealedData.
     */
    data class DeviceIdentity(
        val deviceId: String, val publicKey: String, val privateKeyIv: String, val privateKeyTag: String, val privateKeyCiphertext: String
    )

    companion object {
        /**
         * ignoreUnknownKeys lets documents carry extra fields; encodeDefaults makes stored and
         * signed JSON include every field.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        private const val LICENSE_PUBLIC_KEY_BASE64 = "MCowBQYDK2VwAyEAYODTFYVdyd2vsccpM8VTsjeyVzorubHJy8hV3OD5UIU="
    }

    data class DeviceSignature(val publicKey: String, val signature: String)

    @Serializable
    data class LicenseDocument(@SerialName("payload") val signedPayload: JsonObject, val signature: String) {
        val payload: LicensePayload get() = json.decodeFromJsonElement(LicensePayload.serializer(), signedPayload)
    }

    @Serializable
    data class LicensePayload(
        val licenseId: String, val products: List<String>, val expiresAt: String? = null, val owner: Boolean = false
    )

    /**
     * Checks in order: row present, JSON parses, signature, license expiry, then certificate; the
     * first failure decides the state, and an unparseable expiresAt counts as expired.
     */
    suspend fun getLicenseState(): LicenseState {
        val entity = database.licenseDao().getLicense() ?: return LicenseState(null, false)
        val document = try { json.decodeFromString<LicenseDocument>(entity.licenseJson) } catch (e: Exception) { return LicenseState(null, false) }
        if (!verifyLicense(document)) return LicenseState(document.payload, false, "License signature is invalid.")

        // 1. Check License Expiration
        if (document.payload.expiresAt != null) {
            val expires = runCatching { Instant.parse(document.payload.expiresAt) }.getOrNull()
            if (expires == null || Instant.now().isAfter(expires)) {
                return LicenseState(document.payload, false, "License has expired or has an invalid expiration date.")
            }
        }

        // 2. Verify Local Activation and Expiration
        val activationJson = entity.activationJson
        if (activationJson != null) {
            val certificate = try { 
                json.decodeFromString<CertificateDocument>(activationJson) 
            } catch (e: Exception) { 
                return LicenseState(document.payload, false, "Activation certificate is corrupt.") 
            }
            
            return try {
                verifyActivation(certificate, document, entity.deviceId)
                // Valid only when verifyActivation returns without throwing; needsRefresh flags a
                // certificate that still works offline but should be renewed.
                LicenseState(document.payload, true, needsRefresh = certificate.payload.needsRefresh())
            } catch (e: Exception) {
                LicenseState(document.payload, false, "Activation invalid: ${e.message}")
            }
        }
        
        // No activation yet, but license is valid
        return LicenseState(document.payload, false, "Not activated.")
    }

    /**
     * An unparseable refreshBy counts as due, so a refresh is requested rather than skipped.
     */
    private fun CertificatePayload.needsRefresh(): Boolean = try {
        Instant.now().isAfter(Instant.parse(refreshBy))
    } catch (_: Exception) { true }

    /**
     * Returns normally on success and signals every failure by throwing, whose message
     * getLicenseState puts into the error text.
     */
    private fun verifyActivation(certificate: CertificateDocument, license: LicenseDocument, deviceId: String) {
        val publicKeyBytes = android.util.Base64.decode(LICENSE_PUBLIC_KEY_BASE64, android.util.Base64.DEFAULT)
        val rawKey = if (publicKeyBytes.size == 44) publicKeyBytes.takeLast(32).toByteArray() else publicKeyBytes
        val verifier = Ed25519Verify(rawKey)
        verifier.verify(
            android.util.Base64.decode(certificate.signature, android.util.Base64.DEFAULT),
            certificate.signedPayload.toString().toByteArray(Charsets.UTF_8)
        )
        if (certificate.payload.licenseId != license.payload.licenseId || certificate.payload.deviceId != deviceId) {
            throw IllegalStateException("Activation belongs to a different license or device.")
        }
        // The lists are compared with List equality, so the same products in a different order are
        // rejected.
        if (certificate.payload.products != license.payload.products) {
            throw IllegalStateException("Activated products do not match the license.")
        }
        // A malformed offlineUntil throws here as well and so also makes the activation invalid.
        val offlineUntil = Instant.parse(certificate.payload.offlineUntil)
        if (Instant.now().isAfter(offlineUntil)) {
            throw IllegalStateException("Device activation expired. Connect to the internet to refresh it.")
        }
    }

    suspend fun refreshActivation(): Result<Unit> {
        val entity = database.licenseDao().getLicense() ?: return Result.failure(Exception("No license found"))
        val license = json.decodeFromString<LicenseDocument>(entity.licenseJson)
        val state = getLicenseState()
        // Activates again unless the state is valid and not yet due, e.g. a valid state whose
        // refreshBy has passed still goes on to activate.
        if (!state.needsRefresh && state.isValid) return Result.success(Unit)
        val refreshed = activate(license, Build.MODEL)
        return if (refreshed.isValid) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(refreshed.error ?: "Activation failed"))
        }
    }
}
