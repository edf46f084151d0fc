/*
 * Provides an in-memory replacement for the Android keystore. install registers a provider that
 * maps the AndroidKeyStore KeyStore type and AES KeyGenerator to the nested classes. AesGenerator
 * writes each new key into the shared keys map under its spec's alias, and Store reads from that
 * same map. A key made through KeyGenerator is therefore found by KeyStore.getKey. Keys last only
 * as long as this object's class and are never written out.
 */
package com.miberix.miberix

import android.security.keystore.KeyGenParameterSpec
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no "AndroidKeyStore": this test-only JCA provider of that name keeps AES keys in
 * memory, so ActivationSecureStorage (and what reads the app token through it) runs in tests.
 */
object TestAndroidKeyStore {
    /**
     * Both the generator and the store use this one map. It is synchronized because they may be
     * called from different threads.
     */
    private val keys = Collections.synchronizedMap(mutableMapOf<String, Key>())

    fun install() {
        // Replaced on each install: a provider left by another Robolectric sandbox would load
        // this object's classes from that sandbox's class loader.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test-only AndroidKeyStore") {
            init {
                // JCA creates these classes from their names by reflection, so each needs a
                // no-argument constructor.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        /**
         * The stream and password are ignored: loading always yields the current in-memory map.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * The key is stored as given, replacing any earlier key with the same alias. The password
         * and certificate chain are dropped.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        /**
         * No certificates are ever held, so the chain, certificate, date and alias lookups give
         * null.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Enumerates a copy of the aliases, so later inserts do not affect an enumeration already
         * handed out.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        /**
         * Only a KeyGenParameterSpec is accepted, because the alias and size come from it. Any
         * other spec type fails the cast.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            // Calling generateKey before any init fails here with IllegalStateException.
            val spec = checkNotNull(spec)
            // The size is in bits, so 256 gives 32 bytes. A size that is not positive, as when the
            // spec sets none, also gives 32 bytes.
            val bytes = ByteArray(if (spec.keySize > 0) spec.keySize / 8 else 32).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }
}
