@file:JvmName("RadioPlaybackSessionKt")

package com.miberix.miberix

/**
 * Creates a playback session over a copy of the given radios, starting at the
 * selected stream. Returns null when the stream is not in the list.
 */
fun createRadioPlaybackSession(
    radios: List<XtreamRadio>,
    selectedStreamId: Int
): RadioPlaybackSession? {
    // Copying keeps later changes to the caller's list from shifting startIndex.
    val neighbours = radios.toList()
    // With duplicate stream ids, the first match becomes the start.
    val startIndex = neighbours.indexOfFirst { radio ->
        radio.stream_id == selectedStreamId
    }
    return if (startIndex < 0) null else RadioPlaybackSession(neighbours, startIndex)
}
