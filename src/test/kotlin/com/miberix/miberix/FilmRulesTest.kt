/*
 * Checks film rules in isolation. The first test covers the resume threshold and legacy-key
 * migration in VodPlayerViewModel's saved positions. The second covers how titles are cleaned and
 * how rating and runtime are shown, composing MovieDetailScreen on its own.
 */
package com.miberix.miberix

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonPrimitive
import movieplayer.VodPlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules films rest on: the resume position, title cleaning, rating and duration display. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
class FilmRulesTest {
    private val compose = createComposeRule()
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    @Test
    fun resumeIsOfferedFrom30SecondsMigratesTheLegacyKeyAndRestartForgetsIt() {
        // The same preference file the player keeps positions in. Clearing it first means only the
        // two positions written here exist.
        val positions = app.getSharedPreferences("df_vod_playback_positions", Context.MODE_PRIVATE)
        positions.edit().clear().putLong("short", 20_000L).putLong("legacy", 45_000L).commit()
        val url = "http://127.0.0.1:9/movie/demo/demo/101.mp4"

        // Under 30 s the film starts from the beginning without asking.
        val short = VodPlayerViewModel(app, url, "short", null) {}
        short.prepare("The General")
        assertFalse(short.uiState.value.showResumeChoice)
        assertTrue(short.uiState.value.isPlaying)
        short.release()

        // A position kept under the former key is offered, then moved to the current key.
        val film = VodPlayerViewModel(app, url, "current", "legacy") {}
        film.prepare("The General")
        assertTrue(film.uiState.value.showResumeChoice)
        assertEquals(45_000L, film.uiState.value.resumePositionMs)
        assertEquals(45_000L, positions.getLong("current", -1L))
        assertFalse(positions.contains("legacy"))

        // Restarting forgets the saved position.
        film.restartFromBeginning()
        assertFalse(positions.contains("current"))
        film.release()
    }

    @Test
    fun theDetailCleansTheTitleAndFormatsRatingAndDuration() {
        // The bracketed tag, the year, the quality and the trailing NF are all removed, leaving
        // just the title.
        assertEquals("Metropolis", domMoviePosterLookupTitle("[VF] Metropolis (1927) 1080p NF"))
        // A word that only begins with FR or ends with TS is not a tag.
        assertEquals("Frozen Shorts", domMoviePosterLookupTitle("Frozen Shorts"))

        // Held in state so the later rating change recomposes the screen that is already shown.
        val info = mutableStateOf(MovieInfo(rating = "7.9", runtime = JsonPrimitive(107)))
        compose.setContent {
            MovieDetailScreen(movie = XtreamMovie(104, "FR - Nosferatu (1922) 1080p", "10"), movieInfo = info.value, onBackClick = {})
        }
        compose.waitForIdle()
        fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        // Language tag, year and quality are taken off the title.
        assertTrue(shown("NOSFERATU"))
        assertTrue(shown("7.9"))
        // 107 minutes read as hours and minutes (the first commit's unit texts are blank).
        assertTrue(shown("1 47"))

        // A rating outside 0-10 is not shown.
        info.value = MovieInfo(rating = "12", runtime = JsonPrimitive(107))
        compose.waitForIdle()
        // After the info is swapped, the out-of-range rating must not appear anywhere.
        assertFalse(shown("12"))
    }
}
