// Stand-in for the device's "AndroidKeyStore" (which Robolectric lacks): a JCA provider offering
// KeyStore type AndroidKeyStore and an AES KeyGenerator that takes android's KeyGenParameterSpec,
// keeping generated keys in memory for the life of the JVM. Call AndroidKeyStoreStandIn.install()
// before the Application is created.
package com.solmevio.optionswheelhouse.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        putService(object : Service(this, "KeyStore", NAME, MemoryKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = MemoryKeyStore()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator()
        })
    }

    /** Keys by alias; plain SecretKeySpecs, so the JDK's own AES/GCM Cipher takes them. */
    class MemoryKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Reports the current time for any stored alias, unlike the real AndroidKeyStore, which
         * returns the date the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("only secret keys are kept")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("protected keys are not supported")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) {
            throw UnsupportedOperationException("certificates are not supported")
        }
    }

    /** Reads alias and key size from android's KeyGenParameterSpec by reflection; stores the key under the alias. */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec")
        }

        /**
         * Only the alias and key size are read. Purposes, block modes and padding are ignored, so
         * the key serves any cipher use, whereas the real AndroidKeyStore refuses uses the spec
         * did not authorise.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "init with a KeyGenParameterSpec first" }
            // The key's bytes are readable through getEncoded, unlike real AndroidKeyStore keys,
            // whose material is never exposed.
            return SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES").also { keys[name] = it }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider once per JVM; later calls do nothing. */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
