/*
 * Holds one episode as flat values: two ids, season and episode numbers, text fields and a
 * nullable image URL.
 */
package com.miberix.miberix

internal data class SeriesEpisodeDisplay(
    val id: String,
    val streamId: String,
    val seasonNumber: Int,
    val number: Int,
    val title: String,
    val containerExtension: String,
    val duration: String,
    val plot: String,
    val imageUrl: String?
)
