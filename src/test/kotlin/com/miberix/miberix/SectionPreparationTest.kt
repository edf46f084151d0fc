/*
 * Starts MainActivity, stores a playlist and makes it current, shows the activated shell at home,
 * and waits for the shell's automatic sync to settle. Each test then changes Room's sync state or
 * catalog for the playlist and drives preparation, refresh or retry from home against a local IPTV
 * server. The checks read on-screen text and Room through DomCatalogRepository.
 */
package com.miberix.miberix

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * From home (DomPlayerApp behind an activated state the test builds): a section whose catalog is
 * not ready in Room is prepared from the IPTV stand-in with its dialog, then opened; REFRESH fills a
 * section again; a failing server ends both in their error state.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
class SectionPreparationTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    // The activity prepares the parental PIN keys under AndroidKeyStore as it starts.
    val rules: RuleChain = beforeRule(compose) { TestAndroidKeyStore.install() }

    /**
     * Each test instance starts its own server when it is built, on a free port.
     */
    private val server = "http://127.0.0.1:" + StandIns.start("IptvStandIn.java", "--port", "0")
    /**
     * The repository is created on first use, after the application context is available.
     */
    private val catalog by lazy { DomCatalogRepository(DomDatabaseProvider.get(app).catalogDao()) }
    private val fr = DomAppLanguage.FRENCH
    private fun text(key: DomTextKey) = domText(fr, key)
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(30_000) { shown(text, substring) }
    /**
     * Only a clickable node with exactly this text matches, and it gets the OnClick semantics
     * action rather than a touch; the wait for idle lets the click's effects run.
     */
    private fun click(text: String) {
        waitFor(text)
        compose.onNode(hasClickAction() and hasText(text)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** The stored playlist connected, at home. */
    private fun openHome(playlist: Playlist) {
        PlaylistStorage.savePlaylists(app, listOf(playlist))
        // The playlist is stored and made current before the route changes, so home opens
        // connected to it.
        PlaylistStorage.saveLastPlaylist(app, playlist)
        val route = compose.activity.showActivatedShell()
        // The route state is written on the UI thread.
        compose.runOnUiThread { route.value = "home" }
        waitFor(playlist.name)
        // The shell's automatic sync of the connected playlist (live first) has run its course.
        val key = domCacheKey(playlist)
        // Waits until the live sync has ended in success or error and no automatic sync is
        // running, so the Room changes made later by tests are not mixed with that sync's writes.
        compose.waitUntil(30_000) {
            runBlocking { catalog.getSyncState(key, "live")?.status } in setOf("success", "error") &&
                !DomPremiumBackgroundSync.isAutomaticSyncRunning(key)
        }
    }

    @Test
    fun filmsChosenAtHomeArePreparedThenOpened() {
        val playlist = Playlist("Stand-in", server, "demo", "demo", "xtream")
        openHome(playlist)
        // The films of that sync failed: their section is not ready in Room.
        runBlocking { catalog.markSyncError(domCacheKey(playlist), "movies", "HTTP 500") }
        click(text(DomTextKey.MOVIES_HOME_TITLE))
        waitFor(text(DomTextKey.PREPARE_MOVIES))
        waitFor("The General")
        // The preparation dialog closes once content has loaded, and the section's category and
        // titles show.
        compose.waitUntil(30_000) { !shown(text(DomTextKey.PREPARE_MOVIES)) }
        listOf("Classics", "Metropolis", "Nosferatu").forEach { waitFor(it) }
    }

    @Test
    fun aSectionLeftRunningWithNoSyncBehindItTurnsToError() {
        val playlist = Playlist("Stand-in", server, "demo", "demo", "xtream")
        openHome(playlist)
        // As an interrupted sync leaves it: "running" in Room, with no catalog work for the playlist.
        val key = domCacheKey(playlist)
        // The section is marked as running with no work behind it; the app must move it to error
        // by itself.
        runBlocking { catalog.markSyncRunning(key, "movies") }
        compose.waitUntil(30_000) { runBlocking { catalog.getSyncState(key, "movies")?.status } == "error" }
    }

    @Test
    fun homeRefreshOfASectionFillsRoomAndTheHomeCount() {
        val playlist = Playlist("Stand-in", server, "demo", "demo", "xtream")
        openHome(playlist)
        // The playlist's catalog is gone from Room (as a deleted cache leaves it): home counts none.
        val filmCount = "5 " + domSectionItemLabel("movies", 5, fr)
        runBlocking { catalog.deletePlaylist(domCacheKey(playlist)) }
        // After the catalog is deleted from Room, the count leaves home before the refresh begins.
        compose.waitUntil(30_000) { !shown(filmCount) }
        click(text(DomTextKey.REFRESH_ACTION))
        waitFor(text(DomTextKey.CHOOSE_CONTENT_TO_REFRESH))
        click(text(DomTextKey.UPDATE_MOVIES))
        waitFor(text(DomTextKey.REFRESH_COMPLETE))
        // The refresh refills Room with five movies for this playlist, which matches the count
        // expected back on home.
        assertEquals(5, runBlocking { catalog.getActualItemCountBySection(domCacheKey(playlist), "movies") })
        click(text(DomTextKey.CLOSE))
        waitFor(filmCount)
    }

    @Test
    fun aFailingServerEndsThePreparationAndTheRefreshInTheirErrorState() {
        // The server URL points under /status/500, so catalog calls to this playlist fail.
        val down = Playlist("Panne", "$server/status/500", "demo", "demo", "xtream")
        openHome(down)
        click(text(DomTextKey.MOVIES_HOME_TITLE))
        waitFor(text(DomTextKey.PREPARATION_FAILED_PREFIX), substring = true)
        // Retry hands the section to the background sync once the automatic sync has ended.
        compose.waitUntil(30_000) { !DomPremiumBackgroundSync.isAutomaticSyncRunning(domCacheKey(down)) }
        // Retry hands the section over, so the failure notice leaves and home shows again.
        click(text(DomTextKey.RETRY))
        compose.waitUntil(30_000) { !shown(text(DomTextKey.PREPARATION_FAILED_PREFIX), substring = true) }
        assertEquals(true, shown(text(DomTextKey.WELCOME)))

        click(text(DomTextKey.REFRESH_ACTION))
        click(text(DomTextKey.UPDATE_MOVIES))
        // A refresh against the same server ends with the failure text.
        waitFor(text(DomTextKey.REFRESH_FAILED_PREFIX), substring = true)
    }
}
