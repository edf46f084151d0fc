package com.miberix.miberix

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import java.io.PrintStream
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Films (J18) on a playlist the IPTV stand-in serves, synced into Room as the app does. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A TV-sized window, so the side panel's lists show every choice.
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
class FilmsTest {
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    private val port = StandIns.start("IptvStandIn.java", "--port", "0")
    private val playlist = Playlist("Stand-in", "http://127.0.0.1:$port", "demo", "demo", "xtream")

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) = try { compose.waitUntil(timeoutMs, condition) } catch (e: Throwable) { java.io.File("/tmp/films/tree.txt").writeText(compose.onRoot(useUnmergedTree = true).printToString()); throw e }
    private fun click(text: String) {
        compose.onNode(hasClickAction() and (hasText(text) or hasContentDescription(text))).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Stand-in requests, as StandIns prints them. */
    private fun <T> withRequests(block: (List<String>) -> T): T {
        val requests = Collections.synchronizedList(mutableListOf<String>())
        val out = System.out
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: String?) { x?.let(requests::add); super.println(x) }
            override fun println(x: Any?) { x?.let { requests.add(it.toString()) }; super.println(x) }
        })
        return try { block(requests) } finally { System.setOut(out) }
    }

    private fun openFilms() {
        TestAndroidKeyStore.install()
        assertTrue(runBlocking { DomPremiumBackgroundSync.refreshPlaylistNow(app, playlist) }.isSuccess)
        val catalog = DomCatalogRepository(DomDatabaseProvider.get(app).catalogDao())
        compose.setContent { MoviesScreen(MoviesViewModel(), playlist, catalog, mutableStateOf(false), onBackClick = {}) }
        waitFor { shown("The General") }
    }

    @Test
    fun filmsAreBrowsedSearchedOpenedMadeFavouriteAndPlayed() = withRequests { requests ->
        openFilms()
        listOf("Tout", "Classics", "Comedy", "Sherlock Jr.", "The Kid", "Nosferatu", "Metropolis").forEach { assertTrue(it, shown(it)) }

        click("Classics")
        waitFor { !shown("The General") }
        assertTrue(shown("Nosferatu") && shown("Metropolis") && !shown("The Kid"))

        // OK on the search box starts editing; the grid then holds the matching films.
        val searchBox = compose.onNode(hasAnyDescendant(hasText("Rechercher un film...")) and SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus))
        searchBox.performSemanticsAction(SemanticsActions.RequestFocus)
        searchBox.performKeyInput { pressKey(Key.Enter) }
        compose.waitForIdle()
        compose.onNode(hasSetTextAction()).performTextInput("kid")
        waitFor { shown("The Kid") && !shown("Nosferatu") }

        // The detail shows the server's information.
        click("The Kid")
        waitFor { shown("Charlie Chaplin") }
        assertTrue(shown("THE KID") && shown("REGARDER"))

        click("FAVORI")
        waitFor { shown("RETIRER FAVORI") }
        assertEquals(listOf(103), PlaylistStorage.loadFavoriteMovies(app, playlist).map { it.stream_id })

        // Watch plays the film: ExoPlayer asks the stand-in for it.
        click("REGARDER")
        waitFor { requests.any { "GET /movie/demo/demo/103.mp4" in it } }
    }

    @Test
    fun theResumeChoiceStartsAtTheSavedPositionAndThePlayersOptionsAreKept() = withRequests { requests ->
        val key = moviePlaybackStorageKey(playlist, 104)
        app.getSharedPreferences("df_vod_playback_positions", Context.MODE_PRIVATE).edit().putLong(key, 45_000L).commit()
        compose.setContent {
            movieplayer.DomVodPlayerScreen(
                videoUrl = movieStreamUrl(playlist, XtreamMovie(104, "Nosferatu", "10")),
                title = "Nosferatu",
                playbackKey = key,
                onExit = {}
            )
        }
        waitFor { shown("Dernière position : 00:45") }
        click("Reprendre")
        waitFor { requests.any { "GET /movie/demo/demo/104.mp4" in it } }
        assertFalse(shown("Dernière position : 00:45"))

        // The options panel (Menu): speed, picture format, sleep timer, audio track, lock.
        fun option(row: String, choice: String) {
            compose.onNode(isFocused()).performKeyInput { pressKey(Key.Menu) }
            waitFor { shown(row) }
            click(row)
            waitFor { shown(choice) }
            click(choice)
        }
        val settings = app.getSharedPreferences("df_vod_player_preferences", Context.MODE_PRIVATE)
        option("Vitesse de lecture", "1.5x")
        waitFor { settings.getFloat("playback_speed", 1f) == 1.5f }
        option("Format d’image", "Remplir")
        waitFor { settings.getString("aspect_ratio", null) == "FILL" }
        option("Minuterie de veille", "15 minutes")
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.Menu) }
        waitFor { compose.onAllNodes(hasText("Temps restant", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        click("Piste audio")
        // The film's one audio track (English, AAC) is listed and chosen.
        waitFor { compose.onAllNodes(hasText("AAC", substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("AAC", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor { settings.getString("audio_track_language", "").orEmpty().isNotBlank() && !shown("Pistes audio") }
        option("Verrouiller les commandes", "Déverrouiller")
        waitFor { !shown("Déverrouiller") }
    }
}
