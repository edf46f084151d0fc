/*
 * Robolectric UI tests drive the settings screen by its visible English labels, then check two
 * things: the value that ended up in storage, and a function that uses that value. Each test
 * composes the screen through showSettings. It then scrolls to an entry with open, clicks labels
 * by their first match, and polls storage for up to five seconds instead of asserting straight
 * away. The compose rule is wrapped so that ComponentActivity is known to the package manager
 * before the rule launches it. The in-memory AndroidKeyStore provider is installed before each
 * test body. Storage is the application context's preferences and database, so each test seeds the
 * data it needs itself.
 */
package com.miberix.miberix

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The settings screen composed directly, as the shell's settings route shows it: each entry
 * stores its choice through its dialog, and the code that uses the choice reads it back.
 */
@RunWith(RobolectricTestRunner::class)
// A television-sized window, so every dialog button lies on screen for the clicks.
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land")
class SettingsTest {
    /**
     * Not annotated as a rule on its own: rules wraps it, so the activity registration runs before
     * this rule starts its activity.
     */
    private val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val english = DomAppLanguage.ENGLISH
    /**
     * showSettings passes this playlist to the screen, and every storage load and save in these
     * tests is keyed on the same object.
     */
    private val playlist = Playlist("Demo", "http://127.0.0.1:1", "demo", "demo", "xtream")
    /**
     * The catalog sits on the application's shared database. The first test writes categories into
     * it before composing, so that the dialog has entries to list.
     */
    private val catalog = DomCatalogRepository(DomDatabaseProvider.get(context).catalogDao())
    /**
     * Records every section the screen reports through onCategoryVisibilityChanged, in the order
     * reported. A test can then check both which sections changed and that nothing else was
     * reported.
     */
    private val changedSections = mutableListOf<DomCategoryVisibilitySection>()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    @Before
    fun keyStore() = TestAndroidKeyStore.install()

    private fun showSettings() {
        compose.setContent {
            // The screen gets an English controller whose change callback does nothing. Labels
            // resolved by text() therefore match what is rendered, and no click can switch the
            // language.
            CompositionLocalProvider(LocalDomLanguageController provides DomLanguageController(english) {}) {
                SettingsScreen(playlist, catalog, onCategoryVisibilityChanged = { changedSections += it }, onBackClick = {})
            }
        }
    }

    /**
     * Resolves a key in the same language the screen is given. A label mismatch would make every
     * lookup below find nothing.
     */
    private fun text(key: DomTextKey) = domText(english, key)

    /**
     * onFirst picks one node when a label appears on several nodes, so performClick has a single
     * target.
     */
    private fun click(label: String) = compose.onAllNodesWithText(label).onFirst().performClick()

    /**
     * Scrolls the scrollable settings list until the entry is present before clicking it, because
     * an entry further down may not be on screen yet. waitForIdle lets the dialog compose before
     * the next click looks for its buttons.
     */
    private fun open(entry: DomTextKey) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(entry)))
        click(text(entry))
        compose.waitForIdle()
    }

    @Test
    fun hiddenLiveCategoryIsStoredAndLeavesThePanel() {
        val categories = listOf(XtreamCategory("1", "News"), XtreamCategory("2", "Sport"))
        // Stores two live categories under the playlist's cache key. Picking Sport (id "2") should
        // store {"2"}, and the menu built from that set should keep only News.
        runBlocking { catalog.saveCategories(domCacheKey(playlist), "live", categories) }
        showSettings()
        open(DomTextKey.HIDE_LIVE_CATEGORIES)
        // The dialog loads the categories from the database, so the test waits for the Sport row
        // to appear before clicking it.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Sport").fetchSemanticsNodes().isNotEmpty() }
        click("Sport")
        click(text(DomTextKey.VALIDATE))
        // The callback firing marks the save as finished, so storage is read only after this wait.
        compose.waitUntil(5_000) { changedSections.isNotEmpty() }
        val hidden = DomCategoryVisibilityStorage.load(context, playlist, DomCategoryVisibilitySection.LIVE)
        assertEquals(setOf("2"), hidden)
        assertEquals(listOf(DomCategoryVisibilitySection.LIVE), changedSections)
        // The panels build their menu from the stored set.
        assertEquals(listOf("News"), visibleOrderedCategoryMenu(categories, hidden, emptyList()).map { it.category_name })
    }

    @Test
    fun clearingMovieHistoryEmptiesRecentsAndResumePoints() {
        // The playlist save is asserted, so a failed save shows up here rather than later as an
        // empty history.
        assertTrue(PlaylistStorage.savePlaylists(context, listOf(playlist)))
        val movie = XtreamMovie(stream_id = 7, name = "Metropolis", category_id = "1")
        PlaylistStorage.saveRecentMovies(context, playlist, listOf(movie))
        // Key "movie:7" matches the movie's stream_id of 7. commit writes it synchronously, so the
        // value is there before the screen runs.
        val positions = context.getSharedPreferences("df_vod_playback_positions", Context.MODE_PRIVATE)
        positions.edit().putLong("movie:7", 42_000L).commit()
        // A live channel in the recents acts as a control: it must survive a clear of the movie
        // history.
        PlaylistStorage.saveRecentChannels(context, playlist, listOf(XtreamChannel(stream_id = 1, name = "Info 24", category_id = "1")))
        showSettings()
        open(DomTextKey.CLEAR_MOVIES_HISTORY)
        click(text(DomTextKey.DELETE_ACTION))
        compose.waitUntil(5_000) { PlaylistStorage.loadRecentMovies(context, playlist).isEmpty() }
        compose.waitForIdle()
        // Checks the whole resume-point file, not just "movie:7", so any entry left behind fails
        // the test.
        assertTrue(positions.all.isEmpty())
        // Only the chosen section's history goes.
        assertEquals(1, PlaylistStorage.loadRecentChannels(context, playlist).size)
    }

    @Test
    fun liveChannelSortIsStoredAndOrdersTheList() {
        showSettings()
        open(DomTextKey.SORT_LIVE_CHANNELS)
        click(text(DomTextKey.SORT_LIVE_CHANNELS_NAME_DESC))
        click(text(DomTextKey.SAVE_ACTION))
        compose.waitUntil(5_000) { DomLiveChannelSortStorage.load(context, playlist) == DomLiveChannelSort.NAME_DESC }
        // The names are deliberately out of order: Arte, Cine, Bloomberg, with stream ids 0, 1, 2.
        // Neither the input order nor ascending order equals the expected NAME_DESC result of
        // Cine, Bloomberg, Arte.
        val channels = listOf("Arte", "Cine", "Bloomberg").mapIndexed { i, name -> XtreamChannel(stream_id = i, name = name, category_id = "1") }
        // The sort is applied to the "all" section with the sort value just read back from
        // storage. The expected order therefore depends on what the dialog saved.
        val sorted = sortLiveChannelsForSection(channels, "all", DomLiveChannelSortStorage.load(context, playlist))
        assertEquals(listOf("Cine", "Bloomberg", "Arte"), sorted.map { it.name })
    }

    @Test
    fun subtitleStyleIsStoredWhereThePlayersReadIt() {
        showSettings()
        open(DomTextKey.SUBTITLE_SETTINGS)
        // One click on the text size row, followed by validating, is expected to leave LARGE
        // stored.
        click(text(DomTextKey.SUBTITLE_TEXT_SIZE_LABEL))
        click(text(DomTextKey.VALIDATE))
        compose.waitForIdle()
        assertEquals(DomSubtitleTextSize.LARGE, DomSubtitleStyleStorage.load(context).textSize)
        // The film and episode players read the size by its name from their preferences.
        val playerPrefs = context.getSharedPreferences("df_vod_player_preferences", Context.MODE_PRIVATE)
        // The players store the enum name of their own elvitor.SeriesSubtitleTextSize. The two
        // enums must therefore agree on the name LARGE for the setting to carry over.
        assertEquals(elvitor.SeriesSubtitleTextSize.LARGE.name, playerPrefs.getString("subtitle_text_size", null))
    }

    @Test
    fun externalPlayerChosenForLiveIsStored() {
        // Registers a player activity with the package manager so the external players dialog has
        // an installed app to offer.
        val vlc = ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(vlc)
            addIntentFilterForActivity(vlc, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("http")
                addDataScheme("https")
                addDataType("video/*")
            })
        }
        showSettings()
        open(DomTextKey.EXTERNAL_PLAYERS)
        click(text(DomTextKey.EXTERNAL_PLAYER_LIVE))
        click(text(DomTextKey.VALIDATE))
        // LiveTvTest plays live through the player stored here.
        compose.waitUntil(5_000) { DomExternalPlayerStorage.load(context).live == DomExternalPlayerId.VLC }
    }

    @Test
    fun twelveHourClockIsStoredAndUsedByTheClock() {
        showSettings()
        open(DomTextKey.TIME_FORMAT)
        click(text(DomTextKey.TIME_FORMAT_12_HOURS))
        click(text(DomTextKey.VALIDATE))
        compose.waitForIdle()
        assertEquals(DomTimeFormat.H12, DomTimeFormatStorage.load(context))
        // 13 × 3,600,000 + 5 × 60,000 = 47,100,000 ms, which is 13:05 in UTC. With the 12-hour
        // setting, that must print as "01:05 PM".
        val oneFivePm = Date(13 * 3_600_000L + 5 * 60_000L)
        // The locale and zone are passed explicitly, so the result does not depend on the settings
        // of the machine running the test.
        assertEquals("01:05 PM", formatDomTime(context, oneFivePm, Locale.US, TimeZone.getTimeZone("UTC")))
    }
}
