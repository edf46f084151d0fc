/*
 * Holds the radios to play and the index to start from.
 */
package com.miberix.miberix

data class RadioPlaybackSession(
    val radios: List<XtreamRadio>,
    val startIndex: Int
)
