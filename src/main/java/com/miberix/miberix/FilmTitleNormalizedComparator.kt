/*
 * Orders film titles by normalizedTitle alone, so titles that share it compare as equal.
 */
package com.miberix.miberix

import kotlin.comparisons.compareValues

internal class FilmTitleNormalizedComparator : Comparator<ActorFilmographyApi.FilmTitle> {
    override fun compare(
        a: ActorFilmographyApi.FilmTitle,
        b: ActorFilmographyApi.FilmTitle,
    ): Int = compareValues(a.normalizedTitle, b.normalizedTitle)
}
