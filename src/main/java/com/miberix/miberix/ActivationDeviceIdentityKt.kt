/*
 * Hashes device data with SHA-256 into a 64-character lowercase hex recall id. A non-empty DRM
 * unique id takes the place of the Android id, so the id then depends only on the signing digest
 * and the DRM bytes.
 */
@file:JvmName("ActivationDeviceIdentityKt")

package com.miberix.miberix

import java.security.MessageDigest

fun activationDeviceRecallId(
    androidId: String,
    signingDigest: String,
    drmDeviceUniqueId: ByteArray?,
): String {
    val digest = MessageDigest.getInstance("SHA-256")
    if (drmDeviceUniqueId != null && drmDeviceUniqueId.isNotEmpty()) {
        digest.update("dfp-tv-drm-recall-v1|$signingDigest|".toByteArray(Charsets.UTF_8))
        digest.update(drmDeviceUniqueId)
    } else {
        digest.update("dfp-tv-recall-v1|$androidId|$signingDigest".toByteArray(Charsets.UTF_8))
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
