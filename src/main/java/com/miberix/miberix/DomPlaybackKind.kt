/*
 * Three playback kinds, each tied to a fixed lowercase storageValue string.
 */
package com.miberix.miberix

enum class DomPlaybackKind(val storageValue: String) {
    LIVE("live"),
    MOVIE("movie"),
    SERIES("series")
}
