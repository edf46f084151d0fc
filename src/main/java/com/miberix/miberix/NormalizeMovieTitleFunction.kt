/*
 * Wraps one ActorFilmographyApi receiver's normalizeMovieTitle as a plain String-to-String
 * function value.
 */
package com.miberix.miberix

/**
 * Bound callable for [ActorFilmographyApi.normalizeMovieTitle].
 */
private class NormalizeMovieTitleFunction(
    private val receiver: ActorFilmographyApi,
) : (String) -> String {
    override fun invoke(input: String): String = receiver.normalizeMovieTitle(input)
}
