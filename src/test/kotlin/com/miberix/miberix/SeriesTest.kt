package com.miberix.miberix

import android.app.Application
import android.content.Context
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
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
 * The series route on the IPTV stand-in: SeriesScreen as the shell composes it, its
 * detail, seasons and episodes, and the episode player.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-xhdpi")
class SeriesTest {
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private val port = StandIns.start("IptvStandIn.java", "--port", "0")
    private val playlist = Playlist("Stand-in", "http://127.0.0.1:$port", "demo", "demo", "xtream")
    private val requests = CopyOnWriteArrayList<String>()

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(30_000) { shown(text) }
    private fun waitForRequest(path: String) = compose.waitUntil(30_000) { synchronized(requests) { requests.any { "GET $path" in it } } }

    private fun click(text: String) {
        compose.onAllNodes(hasClickAction() and hasText(text, substring = true))[0].performClick()
        compose.waitForIdle()
    }

    // The stand-in prints one line per request; they are kept while the test runs.
    private fun <T> recordingRequests(block: () -> T): T {
        val out = System.out
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: String?) { x?.let(requests::add); super.println(x) }
            override fun println(x: Any?) { x?.let { requests.add(it.toString()) }; super.println(x) }
        })
        return try { block() } finally { System.setOut(out) }
    }

    private fun openSeries() {
        TestAndroidKeyStore.install()
        val repository = DomCatalogRepository(Room.inMemoryDatabaseBuilder(app, DomPlayerRoomDatabase::class.java).build().catalogDao())
        compose.setContent { SeriesScreen(playlist, SeriesViewModel(), repository, mutableStateOf(false), onBackClick = {}) }
        waitFor("The Twilight Zone")
        compose.waitForIdle()
    }

    // A category row holds its name; the search box holds its placeholder below it.
    private fun pressEnterOnCategory(name: String) {
        val focusable = SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus)
        val row = compose.onAllNodes((hasText(name, substring = true) or hasAnyDescendant(hasText(name, substring = true))) and focusable)[0]
        row.performSemanticsAction(SemanticsActions.RequestFocus)
        row.performKeyInput { pressKey(Key.Enter) }
        compose.waitForIdle()
    }

    @Test
    fun aCategoryFocusRestoreStillEndsWhenTheListReloadsWhileItWaits() {
        val categories = mutableStateOf(listOf(XtreamCategory("1", "Drama"), XtreamCategory("2", "Mystery")))
        var restored = 0
        compose.mainClock.autoAdvance = false
        compose.setContent {
            SeriesCategoryPanel(
                categories = categories.value, activeSection = SeriesCategoryType.IPTV_CATEGORY, selectedCategoryIndex = 1,
                listState = rememberLazyListState(), onSectionSelected = { _, _ -> }, allFocusRequester = remember { FocusRequester() },
                focusRestoreRequest = 1, onFocusRestored = { restored++ }
            )
        }
        // The restore waits for frames; the category list reloads meanwhile.
        compose.mainClock.advanceTimeByFrame()
        categories.value = categories.value + XtreamCategory("3", "Crime")
        compose.mainClock.autoAdvance = true
        compose.waitUntil(10_000) { restored == 1 }
    }

    @Test
    fun categoriesSearchSeasonsAndTheEpisodeQueuePlayFromTheStandIn() = recordingRequests {
        openSeries()
        assertTrue(shown("Alfred Hitchcock Presents"))

        // A category shows its own series; the search finds a series by its name.
        pressEnterOnCategory("Mystery")
        compose.waitUntil(30_000) { shown("Alfred Hitchcock Presents") && !shown("The Twilight Zone") }
        pressEnterOnCategory("Rechercher")
        compose.onNode(hasSetTextAction()).performTextInput("twilight")
        compose.waitUntil(30_000) { shown("The Twilight Zone") && !shown("Alfred Hitchcock Presents") }

        // The detail, then its seasons page: season 1 first, season 3 from the selector.
        click("The Twilight Zone")
        waitFor("REGARDER")
        click("REGARDER")
        waitFor("Where Is Everybody?")
        assertTrue(shown("One for the Angels") && shown("Mr. Denton on Doomsday") && !shown("The Arrival"))
        click("Saison 1")
        click("Saison 3")
        compose.waitUntil(10_000) { shown("The Arrival") && !shown("Where Is Everybody?") }

        // An episode plays its stream; the player moves through the season's queue.
        click("The Arrival")
        waitForRequest("/series/demo/demo/2032.mp4")
        waitFor("Épisode suivant")
        click("Épisode suivant")
        waitForRequest("/series/demo/demo/2033.mp4")
        waitFor("Épisode précédent")
        requests.clear()
        click("Épisode précédent")
        waitForRequest("/series/demo/demo/2032.mp4")
        assertEquals(listOf(201), PlaylistStorage.loadRecentSeries(app, playlist).map { it.series_id })
    }

    @Test
    fun theFavouriteAndTheSavedPositionOfAnEpisodeAreKept() = recordingRequests {
        // 90 s of episode 2012 were watched before.
        val key = seriesEpisodePlaybackKey(playlist, "2012")
        val positions = app.getSharedPreferences("df_series_playback_positions", Context.MODE_PRIVATE)
        positions.edit().putLong(key, 90_000L).commit()
        openSeries()
        click("The Twilight Zone")
        waitFor("FAVORI")
        click("FAVORI")
        assertTrue(201 in PlaylistStorage.loadFavoriteSeriesIds(app, playlist))

        // An actor of the cast opens the actor's page of the catalog (its outside filmography is out
        // of reach here); its back button returns to the detail.
        click("BU")
        waitFor("Le catalogue ne fournit aucune autre série")
        compose.onNode(hasClickAction() and hasContentDescription("Retour")).performClick()
        waitFor("REGARDER")

        // The seasons page offers to resume that episode; the player asks where to start.
        click("REGARDER")
        waitFor("One for the Angels")
        compose.onNode(hasClickAction() and hasText("One for the Angels", substring = true))
            .performSemanticsAction(SemanticsActions.RequestFocus)
        waitFor("Reprendre")
        click("Reprendre")
        waitFor("Dernière position : 1:30")
        waitForRequest("/series/demo/demo/2012.mp4")

        // Starting over drops the saved position: leaving the player, the episode plays from the start.
        click("Recommencer")
        compose.waitUntil(10_000) { !positions.contains(key) }
        // Back hides the controls, then asks for a second press before leaving.
        repeat(3) { if (!shown("Lecture")) pressBackOnPlayer() }
        compose.waitUntil(10_000) { shown("Lecture") }
        assertFalse(shown("Reprendre"))
    }

    @Test
    fun thePlayerOptionsChangeTheEpisodePlayback() = recordingRequests {
        TestAndroidKeyStore.install()
        compose.setContent {
            elvitor.DomElviTorScreen(
                videoUrl = "${playlist.server}/series/demo/demo/2021.mp4",
                title = "Alfred Hitchcock Presents • S01 E01",
                playbackKey = seriesEpisodePlaybackKey(playlist, "2021"),
                onBack = {}
            )
        }
        waitForRequest("/series/demo/demo/2021.mp4")
        waitFor("Option")
        val settings = app.getSharedPreferences("df_vod_player_preferences", Context.MODE_PRIVATE)

        // Options → speed 1.5x; options → aspect ratio Zoom; options → sleep timer of 15 minutes.
        click("Option")
        click("Vitesse de lecture")
        click("1.5x")
        compose.waitUntil(10_000) { settings.getFloat("playback_speed", 1f) == 1.5f }
        click("Option")
        click("Format d’image")
        click("Zoom")
        compose.waitUntil(10_000) { settings.getString("aspect_ratio", null) == "ZOOM" }
        click("Option")
        click("Minuterie de veille")
        click("15 minutes")
        click("Option")
        waitFor("reste 15 min")

        // Subtitle style and offset are kept for the next episodes.
        click("Sous-titres")
        click("Normale")
        compose.waitUntil(10_000) { settings.getString("subtitle_text_size", null) == "LARGE" }
        click("Décalage temporel")
        compose.waitUntil(10_000) { settings.getString("subtitle_offset", null) == "DELAY_HALF_SECOND" }

        // The lock hides the controls behind an unlock button.
        pressBackOnPlayer()
        click("Option")
        click("Verrouiller les commandes")
        waitFor("Déverrouiller")
        assertFalse(shown("Épisode suivant"))
    }

    // Back goes through the player's key handler, as the remote sends it.
    private fun pressBackOnPlayer() {
        compose.onRoot().performKeyInput { pressKey(Key.Back) }
        compose.waitForIdle()
    }

    @Test
    fun seasonsEpisodesAndTheQueueFollowTheEpisodeNumbers() {
        val episode = { id: String, season: Int, number: Int, title: String -> SeriesEpisode(id, number, title, "", season) }
        val info = SeriesInfoResponse(
            seasons = List(3) { SeriesSeason() },
            episodes = mapOf(
                // Listed out of order, one repeated, one without a number, one under its season field.
                "3" to listOf(episode("32", 3, 2, "B"), episode("31", 3, 1, "A"), episode("31", 3, 1, "A")),
                "1" to listOf(episode("12", 1, 0, "S01E02 - The Second"), episode("11", 1, 1, "Episode 1")),
                "x" to listOf(episode("51", 5, 1, "Five")),
                "2" to emptyList()
            )
        )
        val seasons = seriesSeasonsFromInfo(info)
        assertEquals(listOf(1, 3, 5), seasons.map { it.number })
        assertEquals(listOf("11", "12"), seasons[0].episodes.map { it.id })
        assertEquals(listOf(1, 2), seasons[0].episodes.map { it.number })
        assertEquals(listOf("31", "32"), seasons[1].episodes.map { it.id })
        assertEquals(3, resolveSeriesSeasonCount(info))
        assertEquals(5, resolveSeriesEpisodeCount(info))
        assertEquals(3, resolveSeriesSeasonCount(SeriesInfoResponse(seasons = List(3) { SeriesSeason() })))

        val queue = seriesEpisodePlaybackQueue(playlist, "Show", seasons[0], startIndex = 1)
        assertEquals("${playlist.server}/series/demo/demo/12.mp4", queue.currentEpisode?.videoUrl)
        assertEquals("Show • S01 E02 • The Second", queue.currentEpisode?.playerTitle)
        assertEquals("Saison 1 • Épisode 1", queue.previousEpisode?.displayTitle)
        assertEquals(null, queue.nextEpisode)
        assertEquals(queue, queue.moveToNext())
        assertEquals("11", queue.moveToPrevious().currentEpisode?.playbackKey?.substringAfterLast('|'))
        assertEquals(queue.moveToPrevious(), queue.moveToPrevious().moveToPrevious())
    }
}
