/*
 * Update description: version, APK URL, sha256, size in bytes, release notes.
 */
package com.miberix.miberix

data class AppUpdateManifest(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0L,
    val releaseNotes: String = "",
)
