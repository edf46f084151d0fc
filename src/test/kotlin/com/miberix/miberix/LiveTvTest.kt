package com.miberix.miberix

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.room.Room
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Live TV on a playlist the IPTV stand-in serves, its catalog not synced yet (the server path). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveTvTest {
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private val port = StandIns.start("IptvStandIn.java", "--port", "0")
    private val playlist = Playlist("Stand-in", "http://127.0.0.1:$port", "demo", "demo", "xtream")

    /**
     * Each call gets a fresh in-memory database, so a test's catalogue starts empty and
     * independent of other tests. The test keystore is installed before the screen is composed.
     */
    private fun openTv(
        repository: DomCatalogRepository = DomCatalogRepository(
            Room.inMemoryDatabaseBuilder(app, DomPlayerRoomDatabase::class.java).build().catalogDao()
        )
    ) {
        TestAndroidKeyStore.install()
        compose.setContent { TvAdaptiveLayout { TvScreen(playlist, LiveViewModel(), repository, onBackClick = {}) } }
        waitForText("Info 24")
        compose.waitForIdle()
    }

    // The channel row (its number and name merged), not the preview's title.
    private fun clickChannel(name: String) {
        compose.onNode(hasClickAction() and hasText(name)).performClick()
        compose.waitForIdle()
    }

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Finds the focusable row that contains the text, focuses it and presses Enter, as a remote's
     * OK does.
     */
    private fun pressEnterOnCategory(name: String) {
        val row = compose.onNode(hasAnyDescendant(hasText(name)) and SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus))
        row.performSemanticsAction(SemanticsActions.RequestFocus)
        row.performKeyInput { pressKey(Key.Enter) }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theStandInsCategoriesAndChannelsAreBrowsedAndSearched() {
        openTv()
        // No parental lock: the adult category shows as well.
        listOf("Tout", "News", "Sports", "Kids", "XXX Adult", "Info 24", "World News HD", "Sport Arena", "Night Channel").forEach { waitForText(it) }

        // OK on the search field starts editing; the list then holds what matches.
        pressEnterOnCategory("Rechercher...")
        compose.waitForIdle()
        // The node with a set-text action is the search field that OK just put into editing.
        compose.onNode(hasSetTextAction()).performTextInput("racing")
        // Waiting for the match to appear and "Info 24" to leave shows the list was filtered, not
        // extended.
        compose.waitUntil(10_000) { shown("Racing Live") && !shown("Info 24") }
        assertFalse(shown("Sport Arena"))

        // A category ends the search and shows its own channels.
        pressEnterOnCategory("Sports")
        compose.waitUntil(10_000) { shown("Sport Arena") }
        // "Racing Live" stays as a Sports channel, while channels of other categories stay hidden.
        assertTrue(shown("Racing Live") && !shown("Info 24") && !shown("Cartoon Time"))
    }

    @Test
    fun theParentalLockHidesTheAdultCategoryAndItsChannels() {
        assertTrue(PlaylistStorage.saveParentalPin(app, "1234", isLocked = true))
        openTv()
        waitForText("Kids")
        // Absence has no event to wait for, so a short pause and an idle wait let late updates
        // land before the adult entries are checked.
        Thread.sleep(300)
        compose.waitForIdle()
        assertTrue(shown("Cartoon Time") && !shown("XXX Adult") && !shown("Night Channel"))
    }

    @Test
    fun aSyncedPlaylistOpensFromRoomInTheOrderTheSettingsChoseThenRefreshesFromTheServer() {
        // The same account under another spelling of its address, so the refresh's TvCache entry is this test's.
        val synced = playlist.copy(server = playlist.server + "/")
        // The app's persistent database is used because refreshPlaylistNow syncs into it. The
        // finally block removes this account again.
        val catalog = DomCatalogRepository(DomDatabaseProvider.get(app).catalogDao())
        try {
            // The account is synced into Room and its NAME_DESC sort stored before the screen
            // opens.
            assertTrue(runBlocking { DomPremiumBackgroundSync.refreshPlaylistNow(app, synced) }.isSuccess)
            assertTrue(DomLiveChannelSortStorage.save(app, synced, DomLiveChannelSort.NAME_DESC))
            TestAndroidKeyStore.install()
            compose.setContent { TvAdaptiveLayout { TvScreen(synced, LiveViewModel(), catalog, onBackClick = {}) } }
            waitForText("Cartoon Time")
            // Rows are compared by vertical position. With names descending, World News HD, Sport
            // Arena, Info 24 and Cartoon Time must run top to bottom.
            val top = { name: String -> compose.onNode(hasClickAction() and hasText(name)).fetchSemanticsNode().positionInRoot.y }
            assertTrue(top("World News HD") < top("Sport Arena") && top("Sport Arena") < top("Info 24") && top("Info 24") < top("Cartoon Time"))
            // Then the silent refresh reads the server and keeps what it read.
            compose.waitUntil(20_000) { TvCache.snapshot(domCacheKey(synced), synced.server)?.categories?.size == 4 }
        } finally {
            // The provider's database outlives the test: other tests sync this account afresh.
            runBlocking { catalog.deletePlaylist(domCacheKey(synced)) }
        }
    }

    @Test
    fun aChannelPlaysInThePreviewThenFullScreenAndZaps() {
        // A thread-safe list, since println can be called from other threads while the test thread
        // reads it.
        val requests = CopyOnWriteArrayList<String>()
        val out = System.out
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: String?) { x?.let(requests::add); super.println(x) }
            override fun println(x: Any?) { x?.let { requests.add(it.toString()) }; super.println(x) }
        })
        try {
            openTv()
            clickChannel("Info 24")
            compose.waitUntil(30_000) { requests.any { "GET /live/demo/demo/1001.ts" in it } }

            // OK on the playing channel goes full screen, where down zaps to the next channel.
            clickChannel("Info 24")
            // "Tout" leaving marks full screen.
            compose.waitUntil(10_000) { !shown("Tout") }
            val fullScreen = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus))
            fullScreen.performKeyInput { pressKey(Key.DirectionDown) }
            compose.waitForIdle()
            compose.waitUntil(30_000) { requests.any { "GET /live/demo/demo/1002.ts" in it } }
            // Recent channels hold the zapped-to channel first: 1002, then 1001.
            assertEquals(listOf(1002, 1001), PlaylistStorage.loadRecentChannels(app, playlist).map { it.stream_id })
        } finally {
            System.setOut(out)
        }
    }

    @Test
    fun theFullScreenPlayersSettingsChangeTheTvFormat() {
        openTv()
        clickChannel("Info 24")
        // The first click plays the channel in the preview and the second goes full screen.
        clickChannel("Info 24")
        compose.waitUntil(10_000) { !shown("Tout") }
        // Right on the full-screen player opens its settings.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus)).performKeyInput { pressKey(Key.DirectionRight) }
        val text = { key: DomPlayerTextKey -> domPlayerText(DomAppLanguage.FRENCH, key) }
        waitForText(text(DomPlayerTextKey.ASPECT_RATIO))
        compose.onNode(hasText(text(DomPlayerTextKey.ASPECT_RATIO)) and hasClickAction()).performClick()
        waitForText(text(DomPlayerTextKey.ZOOM))
        compose.onNode(hasText(text(DomPlayerTextKey.ZOOM)) and hasClickAction()).performClick()
        compose.waitForIdle()
        // The zoom choice is stored, and the TV format settings report its ordinal as the live
        // output index.
        assertEquals(DomLiveTvFormat.ZOOM, DomLiveTvFormatStorage.load(app))
        assertEquals(DomLiveTvFormat.ZOOM.ordinal, DomTvFormatSettings(app).liveOutputFormatIndex())
    }

    @Test
    fun thePlayingChannelsGuideOpensAndItBecomesAFavouriteThenNoMore() {
        openTv()
        clickChannel("Info 24")
        compose.onNodeWithText("Guide TV (EPG)").performClick()
        // Any one of the three programme titles counts as the guide being shown.
        compose.waitUntil(30_000) {
            listOf("News at the Hour", "Business Desk", "The Big Interview").any(::shown)
        }
        // The guide is closed before the favourite button is used.
        compose.onNodeWithText("FERMER").performClick()

        compose.onNodeWithText("Ajouter aux favoris").performClick()
        // The favourite is stored under the playing channel's id, 1001.
        assertEquals(setOf(1001), PlaylistStorage.loadFavoriteIds(app, playlist))
        pressEnterOnCategory("Favoris")
        // The Favoris category then hides non-favourite channels.
        compose.waitUntil(10_000) { !shown("World News HD") }
        assertTrue(shown("Info 24"))

        compose.onNodeWithText("Retirer des favoris").performClick()
        assertEquals(emptySet<Int>(), PlaylistStorage.loadFavoriteIds(app, playlist))
    }

    @Test
    fun theExternalPlayerChosenForLiveGetsTheStream() {
        val vlc = ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity")
        // Robolectric's package manager is given a VLC activity that handles VIEW of http video,
        // so the external player can be resolved.
        shadowOf(app.packageManager).addActivityIfNotPresent(vlc)
        shadowOf(app.packageManager).addIntentFilterForActivity(vlc, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataType("video/*")
        })
        // VLC is chosen for live only.
        assertTrue(DomExternalPlayerStorage.save(app, DomExternalPlayerSelections(live = DomExternalPlayerId.VLC)))
        openTv()

        clickChannel("Info 24")
        compose.waitForIdle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("org.videolan.vlc", intent.`package`)
        assertEquals("http://127.0.0.1:$port/live/demo/demo/1001.ts", intent.dataString)
    }
}
