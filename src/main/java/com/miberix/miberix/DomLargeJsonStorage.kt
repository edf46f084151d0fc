/*
 * Keeps one JSON string per key in its own file under the app's files directory, and reports
 * failure as false or null instead of throwing. Writes go through AtomicFile, and a lock object
 * per file path is shared by writeJson, readJson and delete. encode first tries AES-GCM with a key
 * held in the Android Keystore and falls back to plain UTF-8 if encryption throws. A 4-byte magic
 * header marks which of the two formats was used. decode reads the header back and returns null on
 * an unknown magic, a bad IV length, empty ciphertext or a failed decryption.
 */
package com.miberix.miberix

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.util.concurrent.ConcurrentHashMap

object DomLargeJsonStorage {
    private const val DIRECTORY_NAME = "dom_large_json_v1"
    private const val FILE_EXTENSION = ".dpj"
    private const val KEYSTORE_ALIAS = "dom_player_pro_large_json_aes_v1"
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_LENGTH_BITS = 128
    private const val MAGIC_PLAIN = 0x44504A30 // DPJ0
    private const val MAGIC_ENCRYPTED = 0x44504A31 // DPJ1
    private const val MAX_IV_SIZE = 64

    /**
     * There is one lock per absolute path, created on first use by getOrPut. Calls on the same key
     * run one at a time, while calls on different keys can run in parallel.
     */
    private val fileLocks = ConcurrentHashMap<String, Any>()

    fun writeJson(context: Context, storageKey: String, json: String): Boolean {
        val file = resolveFile(context, storageKey)
        val lock = fileLocks.getOrPut(file.absolutePath) { Any() }
        synchronized(lock) {
            val atomicFile = AtomicFile(file)
            // If startWrite throws, this returns false and leaves the existing file untouched.
            val out = runCatching { atomicFile.startWrite() }.getOrNull() ?: return false
            return try {
                out.write(encode(json))
                out.flush()
                atomicFile.finishWrite(out)
                true
            } catch (_: Exception) {
                // failWrite discards the partial output, so the previous committed content
                // survives any exception thrown while encoding or writing.
                runCatching { atomicFile.failWrite(out) }
                false
            }
        }
    }

    fun readJson(context: Context, storageKey: String): String? {
        val file = resolveFile(context, storageKey)
        // A missing main file returns null here, before the lock is taken.
        if (!file.exists()) return null
        val lock = fileLocks.getOrPut(file.absolutePath) { Any() }
        synchronized(lock) {
            return runCatching {
                AtomicFile(file).openRead().use { fis ->
                    decode(fis.readBytes())
                }
            }.getOrNull()
        }
    }

    fun delete(context: Context, storageKey: String): Boolean {
        val file = resolveFile(context, storageKey)
        val lock = fileLocks.getOrPut(file.absolutePath) { Any() }
        synchronized(lock) {
            val atomicFile = AtomicFile(file)
            // AtomicFile may leave a ".bak" backup, so either file counts as existing. The result
            // is true only when something existed and delete did not throw.
            val existed = file.exists() || File(file.absolutePath + ".bak").exists()
            return runCatching { atomicFile.delete(); true }
                .getOrDefault(false) && existed
        }
    }

    private fun resolveFile(context: Context, storageKey: String): File {
        val dir = File(context.applicationContext.filesDir, DIRECTORY_NAME)
        if (!dir.exists()) dir.mkdirs()
        // Any character outside the allowed set becomes "_", so "user/1 list" becomes
        // "user_1_list". Distinct keys such as "a/b" and "a_b" therefore share one file.
        val safeKey = storageKey.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(dir, "$safeKey$FILE_EXTENSION")
    }

    private fun encode(json: String): ByteArray {
        val plainBytes = json.toByteArray(Charsets.UTF_8)
        // An encryption failure is swallowed and the plain format is written instead, so Keystore
        // problems never make writeJson fail.
        val encrypted = runCatching { encrypt(plainBytes) }.getOrNull()
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            if (encrypted != null) {
                stream.writeInt(MAGIC_ENCRYPTED)
                stream.writeInt(encrypted.iv.size)
                stream.write(encrypted.iv)
                stream.write(encrypted.cipherText)
            } else {
                stream.writeInt(MAGIC_PLAIN)
                stream.write(plainBytes)
            }
        }
        return output.toByteArray()
    }

    private fun decode(bytes: ByteArray): String? {
        // Fewer than four bytes cannot hold the magic header.
        if (bytes.size < Int.SIZE_BYTES) return null
        DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
            return when (stream.readInt()) {
                MAGIC_PLAIN -> stream.readBytes().toString(Charsets.UTF_8)
                MAGIC_ENCRYPTED -> {
                    val ivSize = stream.readInt()
                    // An IV length of 0 or above 64 is rejected before allocating, so a corrupt
                    // length cannot trigger a huge array.
                    if (ivSize !in 1..MAX_IV_SIZE) return null
                    val iv = ByteArray(ivSize)
                    // A truncated file throws EOFException here, which runCatching in readJson
                    // turns into null.
                    stream.readFully(iv)
                    val cipherText = stream.readBytes()
                    // GCM output always carries the authentication tag, so an empty remainder
                    // means the data is corrupt.
                    if (cipherText.isEmpty()) return null
                    decrypt(iv, cipherText)?.toString(Charsets.UTF_8)
                }
                else -> null
            }
        }
    }

    private data class EncryptedPayload(
        val iv: ByteArray,
        val cipherText: ByteArray,
    )

    private fun encrypt(plainBytes: ByteArray): EncryptedPayload? {
        val secretKey = getOrCreateSecretKey() ?: return null
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        /**
         * No IV is supplied, so the cipher picks a fresh one for each write. It is stored in the
         * header because decrypt needs it.
         */
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val iv = cipher.iv
        val cipherText = cipher.doFinal(plainBytes)
        return EncryptedPayload(iv = iv, cipherText = cipherText)
    }

    private fun decrypt(iv: ByteArray, cipherText: ByteArray): ByteArray? {
        val secretKey = getOrCreateSecretKey() ?: return null
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey,
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv),
        )
        // A wrong key or altered bytes fail the GCM tag check, and the result is null.
        return runCatching { cipher.doFinal(cipherText) }.getOrNull()
    }

    private fun getOrCreateSecretKey(): SecretKey? {
        // The Android Keystore must be loaded before its keys can be looked up.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(KEYSTORE_ALIAS, null) as? SecretKey)?.let { return it }

        // A key is generated only when the alias is absent. A newly generated key cannot decrypt
        // files written under an earlier one, so those files read as null.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }
}
