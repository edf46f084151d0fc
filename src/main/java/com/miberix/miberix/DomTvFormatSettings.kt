package com.miberix.miberix

import android.content.Context

/**
 * The live TV output format as the index of its DomLiveTvFormat entry (FIT, FILL, ZOOM), kept by
 * DomLiveTvFormatStorage.
 */
class DomTvFormatSettings(private val context: Context) {
    fun liveOutputFormatIndex(): Int = DomLiveTvFormatStorage.load(context).ordinal

    /**
     * An index outside the entries saves nothing and returns false.
     */
    fun setLiveOutputFormatIndex(index: Int): Boolean {
        val format = DomLiveTvFormat.entries.getOrNull(index) ?: return false
        return DomLiveTvFormatStorage.save(context, format)
    }
}
