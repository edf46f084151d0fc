/*
 * Byte counts for a running download.
 */
package com.miberix.miberix

data class UpdateDownloadProgress(
    val downloadedBytes: Long,
    val totalBytes: Long,
) {
    /**
     * Clamped to 0..1, so 50 of 200 bytes gives 0.25; a total of zero or less gives 0.
     */
    val fraction: Float
        get() = if (totalBytes > 0L) {
            (downloadedBytes.toDouble() / totalBytes.toDouble())
                .coerceIn(0.0, 1.0)
                .toFloat()
        } else {
            0f
        }
}
