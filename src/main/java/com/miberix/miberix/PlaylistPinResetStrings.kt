/*
 * Bundles the title, message and two button labels of a PIN reset prompt.
 */
package com.miberix.miberix

internal data class PlaylistPinResetStrings(
    val title: String,
    val message: String,
    val reject: String,
    val confirm: String
)
