/*
 * Builds an ActivationDeviceIdentity from Android device data. create gathers the Android id (or a
 * UUID kept in private shared preferences), a SHA-256 digest of the first signing certificate, an
 * optional Widevine device id and several Build fields. It hashes these into a fingerprint and
 * passes some of them to activationDeviceRecallId for the recall id. The DRM and certificate
 * lookups return null or fixed strings instead of throwing.
 */
package com.miberix.miberix

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object ActivationDeviceIdentityFactory {
    private const val PREFS = "dfp_activation_identity"
    private const val INSTALL_ID = "install_id"
    private val WIDEVINE_UUID: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    fun create(context: Context): ActivationDeviceIdentity {
        val appContext = context.applicationContext
        // A null or blank ANDROID_ID falls back to the stored install UUID, so this fingerprint
        // input is never empty.
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .ifBlank { stableInstallId(appContext) }
        val certHash = signingCertificateDigest(appContext)
        // Makes sure an install id is stored even when android_id is available.
        stableInstallId(appContext)
        // This is null when the scheme is unsupported, when the property is absent or all zero
        // bytes, or when any step throws.
        val drmId = provisionedDrmDeviceUniqueId()
        // Each field is trimmed and lowercased with Locale.ROOT, so " Acme" and "ACME" both hash
        // as "acme".
        val hardware = listOf(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.MODEL,
            Build.DEVICE,
            Build.PRODUCT,
            Build.HARDWARE,
            Build.SUPPORTED_ABIS.joinToString(","),
        ).joinToString("|") { it.orEmpty().trim().lowercase(Locale.ROOT) }
        val fingerprint = "dfp-tv-fingerprint-v1|$androidId|$certHash|$hardware".sha256Hex()
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        // For example, manufacturer "Acme" and model "Acme" collapse to "Acme" through distinct.
        // If both are blank the result is "Android TV", and it is cut to 120 characters.
        val model = listOf(manufacturer, Build.MODEL.orEmpty().trim())
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android TV" }
            .take(120)
        val platform = if (manufacturer.equals("Amazon", ignoreCase = true) ||
            Build.BRAND.orEmpty().equals("Amazon", ignoreCase = true)
        ) {
            "fire_tv"
        } else {
            "android_tv"
        }
        return ActivationDeviceIdentity(
            deviceFingerprint = fingerprint,
            deviceRecallId = activationDeviceRecallId(androidId, certHash, drmId),
            platform = platform,
            model = model,
            appVersion = "1.0.5",
        )
    }

    private fun stableInstallId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(INSTALL_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val fresh = UUID.randomUUID().toString()
        // commit writes synchronously, but its result is ignored. The reread falls back to the
        // generated UUID if nothing was stored.
        prefs.edit().putString(INSTALL_ID, fresh).commit()
        return prefs.getString(INSTALL_ID, fresh) ?: fresh
    }

    private fun provisionedDrmDeviceUniqueId(): ByteArray? {
        return runCatching {
            // Because runCatching is inline, this return leaves provisionedDrmDeviceUniqueId
            // directly with null.
            if (!MediaDrm.isCryptoSchemeSupported(WIDEVINE_UUID)) return null
            val drm = MediaDrm(WIDEVINE_UUID)
            try {
                drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                    ?.takeIf { bytes -> bytes.any { it != 0.toByte() } }
            } finally {
                drm.release()
            }
        }.getOrNull()
    }

    /**
     * Yields the hex SHA-256 of the first signer's bytes. It gives "unsigned" when no signer is
     * found and "unavailable" when the lookup throws.
     */
    private fun signingCertificateDigest(context: Context): String =
        runCatching {
            val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo
                signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                    .signatures
                    ?.firstOrNull()
                    ?.toByteArray()
            }
            signature?.sha256Hex() ?: "unsigned"
        }.getOrDefault("unavailable")

    private fun String.sha256Hex(): String =
        toByteArray(Charsets.UTF_8).sha256Hex()

    /**
     * Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
     */
    private fun ByteArray.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(this)
            .joinToString("") { "%02x".format(it) }
}
