/*
 * Keeps a StoredActivationState in private SharedPreferences as JSON encrypted with an AES-256-GCM
 * key held in the Android Keystore. save serializes with Gson, encrypts, and stores Base64 of the
 * IV followed by the ciphertext; load reverses those steps. Both obtain the key through
 * getOrCreateKey. If any load step fails, the stored value and the key are both discarded and null
 * is returned.
 */
package com.miberix.miberix

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.Gson
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class ActivationSecureStorage(context: Context) {

    /**
     * Only the application context is kept, so a passed-in Activity is not retained.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(): StoredActivationState? {
        val encoded = prefs.getString(ENCRYPTED_STATE, null) ?: return null
        val loaded = runCatching {
            // Stored value is the GCM IV followed by the ciphertext.
            val combined = Base64.decode(encoded, Base64.NO_WRAP)
            // At least one byte must follow the 12-byte IV; shorter data throws here and goes to
            // the reset path.
            require(combined.size > IV_SIZE)
            val iv = combined.copyOfRange(0, IV_SIZE)
            val cipherText = combined.copyOfRange(IV_SIZE, combined.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // A tag mismatch from altered data or a different key makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(TAG_LENGTH_BITS, iv))
            val plain = cipher.doFinal(cipherText).toString(Charsets.UTF_8)
            gson.fromJson(plain, StoredActivationState::class.java)
        }
        // Bad Base64, short data, a failed tag check or bad JSON all land here.
        if (loaded.isFailure) {
            clear()
            // With the ciphertext already removed, the old key is useless; the next save generates
            // a fresh one.
            deleteKey()
            return null
        }
        return loaded.getOrNull()
    }

    fun save(state: StoredActivationState) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed: the key requires randomized encryption, so the cipher picks its own IV,
        // read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val plain = gson.toJson(state).toByteArray(Charsets.UTF_8)
        val encrypted = cipher.doFinal(plain)
        // load splits at IV_SIZE, so the IV must come first; a 100-byte JSON gives 12 + 100 + 16
        // tag = 128 bytes before Base64.
        val combined = cipher.iv + encrypted
        prefs.edit()
            .putString(ENCRYPTED_STATE, Base64.encodeToString(combined, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Only the ciphertext is removed; the keystore key stays.
     */
    fun clear() {
        prefs.edit()
            .remove(ENCRYPTED_STATE)
            .apply()
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        // A lookup that throws or yields a non-secret-key entry counts as missing.
        val existing = runCatching {
            keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        }.getOrNull()
        if (existing != null) return existing

        // Any leftover entry under the alias is removed before generating; errors are ignored.
        runCatching { keyStore.deleteEntry(KEY_ALIAS) }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private fun deleteKey() {
        // Errors while deleting are ignored.
        runCatching {
            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
            keyStore.deleteEntry(KEY_ALIAS)
        }
    }

    private companion object {
        private const val PREFS_NAME = "dfp_activation_secure_state"
        private const val ENCRYPTED_STATE = "encrypted_state_v1"
        private const val KEY_ALIAS = "dfp_activation_state_key_v1"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Must equal the IV length the cipher produces in save.
         */
        private const val IV_SIZE = 12
        private const val TAG_LENGTH_BITS = 128
    }
}
