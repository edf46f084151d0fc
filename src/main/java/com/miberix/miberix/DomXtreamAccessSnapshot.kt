/*
 * Holds one playlist key's access fields plus the time they were checked.
 */
package com.miberix.miberix

internal data class DomXtreamAccessSnapshot(
    val playlistKey: String,
    val auth: Int,
    val status: String,
    val expirationTimestamp: Long,
    val checkedAtMillis: Long,
)
