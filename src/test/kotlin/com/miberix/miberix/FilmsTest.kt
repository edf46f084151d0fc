package com.miberix.miberix

import android.app.Application
import android.content.Context
import android.content.Intent
import org.robolectric.Shadows.shadowOf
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
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.ComposeView
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Films on a playlist the IPTV stand-in serves, synced into Room as the app does, through
 * the shell's movies route (MainActivity's DomPlayerApp behind an activated state the test builds).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A TV-sized window, so the side panel's lists show every choice.
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
class FilmsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    // The activity prepares the parental PIN keys under AndroidKeyStore as it starts.
    val rules: RuleChain = beforeRule(compose) { TestAndroidKeyStore.install() }

    private val port = StandIns.start("IptvStandIn.java", "--port", "0")
    private val playlist = Playlist("Stand-in", "http://127.0.0.1:$port", "demo", "demo", "xtream")

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000, condition)
    private fun click(text: String) {
        compose.onNode(hasClickAction() and (hasText(text) or hasContentDescription(text))).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Stand-in requests, as StandIns prints them. */
    private fun <T> withRequests(block: (List<String>) -> T): T {
        val requests = CopyOnWriteArrayList<String>()
        val out = System.out
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: String?) { x?.let(requests::add); super.println(x) }
            override fun println(x: Any?) { x?.let { requests.add(it.toString()) }; super.println(x) }
        })
        return try { block(requests) } finally { System.setOut(out) }
    }

    /** MainActivity set its own content: it is replaced on its ComposeView. */
    private fun setContent(content: @Composable () -> Unit) {
        (compose.activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ComposeView).setContent(content)
        compose.waitForIdle()
    }

    /**
     * The app behind the activation check, on the stored playlist, opened at the movies route. A
     * synced catalog makes the section's silent refresh not due yet.
     */
    private fun openFilms(playlist: Playlist = this.playlist, synced: Boolean = true) {
        if (synced) assertTrue(runBlocking { DomPremiumBackgroundSync.refreshPlaylistNow(app, playlist) }.isSuccess)
        assertTrue(PlaylistStorage.savePlaylists(app, listOf(playlist)) && PlaylistStorage.saveLastPlaylist(app, playlist))
        val activity = compose.activity
        if (synced) ViewModelProvider(activity)[MoviesViewModel::class.java].finishBackgroundRefresh(domCacheKey(playlist), true)
        val route = activity.showActivatedShell()
        compose.waitForIdle()
        // The shell's own helper that switches the route to movies.
        MainActivity::class.java.getDeclaredMethod("openMovies", MutableState::class.java).apply { isAccessible = true }.invoke(activity, route)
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

        // The trailer opens on YouTube.
        click("BANDE-ANNONCE")
        val trailer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.youtube.com/watch?v=TheKid1921x", trailer.action to trailer.dataString)
        assertEquals("com.google.android.youtube.tv", trailer.`package`)

        click("FAVORI")
        waitFor { shown("RETIRER FAVORI") }
        assertEquals(listOf(103), PlaylistStorage.loadFavoriteMovies(app, playlist).map { it.stream_id })

        // Watch plays the film: ExoPlayer asks the stand-in for it.
        click("REGARDER")
        waitFor { requests.any { "GET /movie/demo/demo/103.mp4" in it } }
    }

    @Test
    fun aCategoryFocusRestoreStillEndsWhenTheListReloadsWhileItWaits() {
        val categories = mutableStateOf(listOf(XtreamCategory("1", "Drama"), XtreamCategory("2", "Comedy")))
        var restored = 0
        compose.mainClock.autoAdvance = false
        setContent {
            MovieCategoryPanel(
                categories = categories.value, activeSection = MovieCategoryType.IPTV_CATEGORY, selectedCategoryIndex = 1,
                onSectionSelected = { _, _ -> }, allFocusRequester = remember { FocusRequester() },
                focusRestoreRequest = 1, onFocusRestored = { restored++ }
            )
        }
        // The restore waits for frames; the category list reloads meanwhile.
        compose.mainClock.advanceTimeByFrame()
        categories.value = categories.value + XtreamCategory("3", "Crime")
        compose.mainClock.autoAdvance = true
        waitFor { restored == 1 }
    }

    @Test
    fun aPlaylistNotSyncedYetGetsItsFilmsFromTheServer() {
        // Another host name for the same stand-in: a playlist of its own, with nothing in Room.
        openFilms(Playlist("Fresh", "http://localhost:$port", "demo", "demo", "xtream"), synced = false)
        waitFor { shown("Metropolis") && shown("Classics") }
    }

    @Test
    fun theResumeChoiceStartsAtTheSavedPositionAndThePlayersOptionsAreKept() = withRequests { requests ->
        val key = moviePlaybackStorageKey(playlist, 104)
        app.getSharedPreferences("df_vod_playback_positions", Context.MODE_PRIVATE).edit().putLong(key, 45_000L).commit()
        setContent {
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
