/*
 * Orders film titles by a supplied primary comparator and uses the year only to break its ties.
 */
package com.miberix.miberix

import kotlin.comparisons.compareValues

internal class FilmTitleYearComparator(
    private val primary: Comparator<ActorFilmographyApi.FilmTitle>,
) : Comparator<ActorFilmographyApi.FilmTitle> {
    override fun compare(
        a: ActorFilmographyApi.FilmTitle,
        b: ActorFilmographyApi.FilmTitle,
    ): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult
        // A missing year counts as 0, so an undated title sorts before any positive year; for
        // example, null vs 1999 gives a negative result.
        return compareValues(a.year ?: 0, b.year ?: 0)
    }
}
