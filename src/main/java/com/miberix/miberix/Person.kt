package com.miberix.miberix

/**
 * A TMDB person candidate, as the selectTmdbPersonId comparators rank it; the winner's id is the
 * one selected.
 */
internal data class Person(
    val id: Int
)
