/*
 * Sorts live channels by trimmed name with a locale collator, ascending or descending, and leaves
 * PROVIDER mode unchanged. Blank names go last, and the original position breaks ties so equal
 * names keep provider order. The section helper skips sorting for "recent" and "playing". The
 * index helper finds the same stream_id again after reordering.
 */
@file:JvmName("DomLiveChannelSortKt")

package com.miberix.miberix

import java.text.Collator
import java.util.Locale

/**
 * Pairs each channel with its original position, which serves as the final tie-breaker.
 */
private data class IndexedLiveChannel(val sourceIndex: Int, val channel: XtreamChannel)

fun sortLiveChannelsForDisplay(
    channels: List<XtreamChannel>,
    mode: DomLiveChannelSort,
    locale: Locale = Locale.getDefault(),
): List<XtreamChannel> {
    /**
     * This returns the caller's list instance itself, not a copy.
     */
    if (mode == DomLiveChannelSort.PROVIDER || channels.size < 2) return channels
    val collator = Collator.getInstance(locale).apply {
        // PRIMARY strength ignores case and accents, so "ÉTÉ" and "ete" compare equal and fall
        // back to source order.
        strength = Collator.PRIMARY
        decomposition = Collator.CANONICAL_DECOMPOSITION
    }
    return channels
        .mapIndexed { index, channel -> IndexedLiveChannel(index, channel) }
        .sortedWith { a, b -> compareIndexedLiveChannels(collator, mode, a, b) }
        .map { it.channel }
}

private fun compareIndexedLiveChannels(
    collator: Collator,
    mode: DomLiveChannelSort,
    a: IndexedLiveChannel,
    b: IndexedLiveChannel,
): Int {
    val nameA = a.channel.name.trim()
    val nameB = b.channel.name.trim()
    val nameResult = when {
        // This check sits outside the NAME_DESC negation, so blank names sort after named ones in
        // both directions.
        nameA.isEmpty() && nameB.isNotEmpty() -> 1
        nameA.isNotEmpty() && nameB.isEmpty() -> -1
        else -> {
            when (mode) {
                DomLiveChannelSort.NAME_DESC -> -collator.compare(nameA, nameB)
                else -> collator.compare(nameA, nameB)
            }
        }
    }
    if (nameResult != 0) return nameResult
    // Ties keep ascending source order, even in NAME_DESC mode.
    return a.sourceIndex.compareTo(b.sourceIndex)
}

/** Leaves the "recent" and "playing" sections in their own order and sorts the others. */
fun sortLiveChannelsForSection(
    channels: List<XtreamChannel>,
    section: String,
    mode: DomLiveChannelSort,
    locale: Locale = Locale.getDefault(),
): List<XtreamChannel> = when (section) {
    "recent", "playing" -> channels
    else -> sortLiveChannelsForDisplay(channels, mode, locale)
}

/** Keep selection on the same [XtreamChannel.stream_id] after re-ordering. */
fun restoreLiveChannelIndexByStreamId(
    channels: List<XtreamChannel>,
    preferredStreamId: Int?,
    fallbackIndex: Int,
): Int {
    if (channels.isEmpty()) return 0
    preferredStreamId?.let { id ->
        val found = channels.indexOfFirst { it.stream_id == id }
        if (found >= 0) return found
    }
    // If the stream id is missing or not found, the fallback is clamped: a fallback of 9 with 4
    // channels gives 3, and -2 gives 0.
    return fallbackIndex.coerceIn(0, channels.lastIndex)
}
