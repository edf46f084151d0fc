package com.miberix.miberix

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Live TV reached from home through the shell's tv route (DomPlayerApp behind an activated
 * state the test builds): Back, its side menu to the other sections and Quit, picture-in-picture.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
class LiveTvRouteTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    // The activity prepares the parental PIN keys under AndroidKeyStore as it starts.
    val rules: RuleChain = beforeRule(compose) { TestAndroidKeyStore.install() }

    private val playlist = Playlist("Stand-in", "http://127.0.0.1:" + StandIns.start("IptvStandIn.java", "--port", "0"), "demo", "demo", "xtream")

    /**
     * Lazy, so the Room database is opened from the application only when a test first needs it.
     */
    private val catalog by lazy { DomCatalogRepository(DomDatabaseProvider.get(app).catalogDao()) }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private val fr = DomAppLanguage.FRENCH

    /**
     * Waits up to 30 s for a match, then invokes the click semantics action directly and waits for
     * recomposition. onNode fails if more than one node matches.
     */
    private fun clickNode(matcher: SemanticsMatcher) {
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** The shell at home, the stored playlist connected and synced; live is opened from there. */
    private fun openLiveFromHome(): MutableState<String> {
        // Both the playlist list and the last-used playlist are saved, so the shell starts on this
        // playlist.
        assertTrue(PlaylistStorage.savePlaylists(app, listOf(playlist)) && PlaylistStorage.saveLastPlaylist(app, playlist))
        val route = compose.activity.showActivatedShell()
        compose.runOnUiThread { route.value = "home" }
        // Once the shell's automatic sync has filled Room, live opens from home straight from it.
        val key = domCacheKey(playlist)
        compose.waitUntil(30_000) {
            runBlocking { catalog.getSyncState(key, "live")?.status } == "success" && !DomPremiumBackgroundSync.isAutomaticSyncRunning(key)
        }
        compose.onNode(hasClickAction() and hasText(domText(fr, DomTextKey.LIVE_HOME_TITLE))).performClick()
        compose.waitUntil(30_000) { shown("Info 24") && shown("News") }
        assertEquals("tv", route.value)
        return route
    }

    @Test
    fun liveChosenAtHomeShowsTheConnectedPlaylistsChannelsAndBackGoesHome() {
        val route = openLiveFromHome()
        // Back goes through the activity's dispatcher on the UI thread, as a hardware Back would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals("home", route.value)
    }

    @Test
    fun theLiveSideMenuAsksBeforeQuittingAndOpensTheFilmsThroughTheirPreparation() {
        val route = openLiveFromHome()
        // Side menu entries are matched by content description, the French text of each key.
        val entry = { key: DomTextKey -> hasClickAction() and hasContentDescription(domText(fr, key)) }
        clickNode(entry(DomTextKey.QUIT_MENU))
        compose.waitUntil(10_000) { shown(domText(fr, DomTextKey.EXIT_CONFIRMATION)) }
        // Declining the confirmation must leave the route on "tv".
        clickNode(hasClickAction() and hasText(domText(fr, DomTextKey.NO_ACTION)))
        compose.waitUntil(10_000) { !shown(domText(fr, DomTextKey.EXIT_CONFIRMATION)) }
        assertEquals("tv", route.value)

        // The films of that sync failed: their section is not ready in Room, so it is prepared first.
        runBlocking { catalog.markSyncError(domCacheKey(playlist), "movies", "HTTP 500") }
        clickNode(entry(DomTextKey.MOVIES_MENU))
        compose.waitUntil(30_000) { shown(domText(fr, DomTextKey.PREPARE_MOVIES)) }
        compose.waitUntil(30_000) { !shown(domText(fr, DomTextKey.PREPARE_MOVIES)) && shown("Metropolis") }
        assertEquals("movies", route.value)
    }

    @Test
    fun thePlayersPictureInPictureOptionPutsTheActivityInPictureInPicture() {
        openLiveFromHome()
        val activity = compose.activity
        // The manifest's picture-in-picture support for MainActivity is checked before the option
        // is used.
        assertTrue(activity.packageManager.getActivityInfo(activity.componentName, 0).supportsPictureInPicture())
        // OK on a channel plays it, OK again goes full screen, where Right opens the player's settings.
        repeat(2) { clickNode(hasClickAction() and hasText("Info 24")) }
        // The "News" category disappearing marks the full-screen player.
        compose.waitUntil(10_000) { !shown("News") }
        // The full-screen player is the only focus-requestable node, so it receives the Right key.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus)).performKeyInput { pressKey(Key.DirectionRight) }
        clickNode(hasClickAction() and hasText(domPlayerText(fr, DomPlayerTextKey.PICTURE_IN_PICTURE)))
        assertTrue(activity.isInPictureInPictureMode)
    }
}
