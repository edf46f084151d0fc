/*
 * Builds an actor's filmography from credits in the filmography file format and matches it against
 * small in-memory film and series catalogs. Film matching builds a title index on the first call
 * and reads it back from its files once the in-memory session indexes are cleared. The test also
 * checks the one-year tolerance when a catalog title carries a year.
 */
package com.miberix.miberix

import android.app.Application
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An actor page's matching: the actor's credits found among the catalog's films and series. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActorCatalogMatchingTest {
    @Test
    fun busterKeatonsCreditsMatchTheCatalogsFilmsAndSeries() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The playlist only identifies whose index is stored; nothing is fetched from this
        // address.
        val playlist = Playlist("Demo", "http://127.0.0.1:8080", "demo", "demo", "xtream")
        // Buster Keaton's credits in the filmography file format (titles, years, series names).
        val credits = """[{"title": "The General", "release_date": "1926-12-31"}, {"title": "Sherlock Jr.", "year": 1924},
            {"name": "The Twilight Zone", "first_air_date": "1959-10-02"}]"""
        // Titles come from both "title" and "name" entries, and the year is taken from a release
        // date, a plain year or a first air date.
        val titles = ActorFilmographyApi.extractPCloudFilmographyTitles(JsonParser.parseString(credits))
        val filmography = ActorFilmographyApi.Filmography("PCLOUD:buster-keaton", titles, "keaton")

        // Catalog rows as the provider names them: case and a leading language tag differ.
        val films = listOf(101 to "THE GENERAL", 102 to "FR - Sherlock Jr.", 103 to "The Kid", 104 to "Nosferatu", 105 to "Metropolis")
            .map { (id, title) -> ActorCatalogTitleIndexStorage.IndexSeed(id, title) }
        // loadPage serves the catalog in slices by offset and limit, the way a paged store would.
        suspend fun findFilms() = ActorCatalogTitleIndexStorage.findMatches(
            context = app, playlist = playlist, catalogTotal = films.size, catalogRevision = 7L, filmography = filmography,
            loadPage = { offset, limit -> films.drop(offset).take(limit) }
        )
        // Any stored index for this playlist is removed first, so the first call has to build the
        // index.
        ActorCatalogTitleIndexStorage.deleteForPlaylist(app, playlist)
        val built = findFilms()
        // 101 and 102 match despite the upper case and the "FR - " tag, and the three films not in
        // the credits stay out.
        assertEquals(listOf(101, 102), built.matchingStreamIds.sorted())
        assertTrue(built.indexBuiltNow)
        // A new session reads the index back from its files instead of building it again.
        ActorCatalogTitleIndexStorage.sessionIndexes.clear()
        val reused = findFilms()
        assertEquals(listOf(101, 102), reused.matchingStreamIds.sorted())
        assertFalse(reused.indexBuiltNow)

        val series = listOf(201 to "The Twilight Zone", 202 to "Alfred Hitchcock Presents")
            .map { (id, title) -> ActorSeriesCatalogTitleIndexStorage.IndexSeed(id, title) }
        val seriesMatches = ActorSeriesCatalogTitleIndexStorage.findMatches(
            context = app, playlist = playlist, catalogTotal = series.size, catalogRevision = 7L, filmography = filmography,
            loadPage = { offset, limit -> series.drop(offset).take(limit) }
        )
        // Only the series named in the credits matches; the other series in the catalog does not.
        assertEquals(listOf(201), seriesMatches!!.matchingSeriesIds)

        // A dated catalog title matches a credit of the same title one year either way.
        val general = ActorFilmographyApi.normalizeMovieTitle("The General")
        // The credit's year is 1926, so 1927 and 1925 are within one year and match, 1929 is not,
        // and a title with no year matches on its title alone.
        assertEquals(
            listOf(true, true, false, true),
            listOf(1927, 1925, 1929, null).map { filmography.matchesNormalizedCatalogTitle(general, it) }
        )
    }
}
