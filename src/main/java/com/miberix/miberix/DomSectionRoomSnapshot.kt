/*
 * Holds one immutable view of four content sections (live, movies, series and radio), each as
 * categories, items, a String-keyed count map and a total; the totals are stored values, not
 * computed from the list sizes.
 */
package com.miberix.miberix

/**
 * Every field but isReady defaults to empty or zero, so DomSectionRoomSnapshot(isReady = false)
 * describes no content; copy() replaces single sections.
 */
data class DomSectionRoomSnapshot(
    val isReady: Boolean,
    val liveCategories: List<XtreamCategory> = emptyList(),
    val liveChannels: List<XtreamChannel> = emptyList(),
    val liveCategoryCounts: Map<String, Int> = emptyMap(),
    val liveTotal: Int = 0,
    val movieCategories: List<XtreamCategory> = emptyList(),
    val movies: List<XtreamMovie> = emptyList(),
    val movieCategoryCounts: Map<String, Int> = emptyMap(),
    val movieTotal: Int = 0,
    val seriesCategories: List<XtreamCategory> = emptyList(),
    val series: List<XtreamSeries> = emptyList(),
    val seriesCategoryCounts: Map<String, Int> = emptyMap(),
    val seriesTotal: Int = 0,
    val radioCategories: List<XtreamCategory> = emptyList(),
    val radios: List<XtreamRadio> = emptyList(),
    val radioCategoryCounts: Map<String, Int> = emptyMap(),
    val radioTotal: Int = 0
)
