/*
 * Keys for catalogue screen texts: result headings and paging, cast and role labels, search and
 * index progress, empty-result messages, and series and playback details. The constants carry no
 * text of their own, so each key needs text supplied wherever keys are turned into strings.
 */
package com.miberix.miberix

enum class DomCatalogueTextKey {
    AVAILABLE_MOVIES,
    AVAILABLE_SERIES,
    PREVIOUS_RESULTS,
    MORE_RESULTS,
    ROLE,
    MOVIE_CAST,
    SERIES_CAST,
    SEARCH_SCOPE,
    PREPARING_SEARCH,
    BUILDING_INDEX,
    SEARCHING_INDEX,
    CHECKING_CATALOGUE,
    FIRST_INDEX,
    REUSED_INDEX,
    FALLBACK_SCAN,
    INDEX_REUSE_HINT,
    NO_REBUILD,
    INDEX_UNREADABLE,
    SEARCH_MOVIES,
    SEARCH_SERIES,
    CHECKED,
    NO_OTHER_MOVIES,
    NO_OTHER_SERIES,
    NO_MOVIES_FOR_ACTOR,
    NO_SERIES_FOR_ACTOR,
    FOUND_MOVIES,
    FOUND_SERIES,
    CREATOR,
    FIRST_AIR_DATE,
    NO_EPISODES,
    SELECTED_SEASON,
    AUDIO_STREAM,
    CAST_UNAVAILABLE,
    TRAILER,
}
