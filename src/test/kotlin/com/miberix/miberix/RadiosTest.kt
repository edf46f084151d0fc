package com.miberix.miberix

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The radios route on the IPTV stand-in: RadioScreen as the shell composes it, and the radio
 * player it opens.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land")
class RadiosTest {
    private val compose = createComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read builds a new repository over the DAO of the database that
     * DomDatabaseProvider.get returns for the application context.
     */
    private val catalog get() = DomCatalogRepository(DomDatabaseProvider.get(context).catalogDao())

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    /**
     * Matches by substring, so "2 / 3" is found inside "STATION 2 / 3", and "Radio" inside every
     * station name.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(vararg texts: String) = compose.waitUntil(30_000) { texts.any { shown(it) } }

    // The player's state label, matched whole ("EN DIRECT" is also inside "DIFFUSION EN DIRECT").
    private fun waitForState(label: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }

    private fun openRadios(vararg standInArgs: String): Playlist {
        val server = "http://127.0.0.1:" + StandIns.start("IptvStandIn.java", "--port", "0", *standInArgs)
        val playlist = Playlist("Demo", server, "demo", "demo", "xtream")
        compose.setContent {
            RadioScreen(playlist = playlist, viewModel = RadioViewModel(), catalogRepository = catalog, onNavigateHome = {})
        }
        waitFor("Jazz Standin Radio")
        return playlist
    }

    /**
     * Each call sends one press and release through the root node, as a remote would.
     */
    private fun key(key: Key) = compose.onRoot().performKeyInput { pressKey(key) }

    /**
     * Polls until no node contains the text; used to prove that a filter or a screen change has
     * taken effect.
     */
    private fun gone(text: String) = compose.waitUntil(30_000) { !shown(text) }

    @Test
    fun browseCategoriesAndSearch() {
        openRadios()
        assertEquals(true, shown("Classic Rock Radio") && shown("News Talk Radio") && shown("Music"))
        compose.onNodeWithText("Talk").performClick()
        // The jazz station leaving the list shows that the Talk category is applied.
        gone("Jazz Standin Radio")
        assertEquals(true, shown("News Talk Radio"))
        // The search box edits on OK; its text then filters every station by name.
        compose.onNode(hasAnyDescendant(hasText(domText(DomAppLanguage.FRENCH, DomTextKey.SEARCH_RADIO_PLACEHOLDER))) and SemanticsMatcher.keyIsDefined(SemanticsActions.RequestFocus))
            .requestFocus()
            .performKeyInput { pressKey(Key.Enter) }
        // After Enter, the only node with a set-text action is the editing field; onNode fails if
        // more than one matches.
        compose.onNode(hasSetTextAction()).performTextInput("rock")
        waitFor("Classic Rock Radio")
        gone("News Talk Radio")
        assertEquals(false, shown("Jazz Standin Radio"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCategoryRestoreBeyondTheLoadedListStillShowsTheList() {
        lateinit var view: View
        compose.setContent {
            view = LocalView.current
            RadioCategoryPanel(
                categories = listOf(XtreamCategory("1", "Jazz"), XtreamCategory("2", "Talk")),
                activeSection = RadioCategoryType.IPTV_CATEGORY, selectedCategoryIndex = 5, onSectionSelected = { _, _ -> },
                allFocusRequester = remember { FocusRequester() }, focusRestoreRequest = 1
            )
        }
        compose.waitForIdle()
        // Draws the laid-out view into a bitmap; pixels can only be read because the test runs in
        // NATIVE graphics mode.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val row = compose.onNodeWithText("Talk").fetchSemanticsNode().boundsInRoot
        val colours = (row.left.toInt() until row.right.toInt()).flatMap { x -> (row.top.toInt() until row.bottom.toInt()).map { y -> screen.getPixel(x, y) } }
        // Every pixel inside the Talk row's bounds is read. More than one distinct colour means
        // the row is actually drawn, not left blank.
        assertTrue(colours.distinct().size > 1)
    }

    @Test
    fun playingAStationShowsItsIcyTitleAndAddsItToRecent() {
        val playlist = openRadios()
        // With the remote: right from the categories to the first station, then OK.
        compose.waitUntil(30_000) { compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        key(Key.DirectionRight)
        key(Key.DirectionCenter)
        // The stand-in sends these titles as ICY StreamTitle blocks, in turn, when asked with Icy-MetaData.
        waitFor("Dave Brubeck Quartet - Take Five", "Miles Davis - So What", "John Coltrane - Naima")
        // The recent list holds only the station that was played.
        assertEquals(listOf("Jazz Standin Radio"), PlaylistStorage.loadRecentRadios(context, playlist).map { it.name })
    }

    @Test
    fun playerStepsStationsAndPausesAndResumes() {
        openRadios()
        compose.onNodeWithText("Classic Rock Radio").performClick()
        waitForState("EN DIRECT")
        // The station's place in "all" follows the catalog order: "STATION n / 3".
        val start = compose.onAllNodesWithText(" / 3", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text.substringBefore(" / 3").substringAfterLast(' ').toInt()
        key(Key.MediaNext)
        // Next wraps around the three stations: start 3 gives "1 / 3", start 1 gives "2 / 3".
        waitFor("${start % 3 + 1} / 3")
        key(Key.MediaPrevious)
        waitFor("$start / 3")
        // The rock station's rotating ICY titles.
        waitFor("Deep Purple - Smoke on the Water", "The Kinks - You Really Got Me", "Cream - Sunshine of Your Love")
        waitForState("EN DIRECT")
        // Play/pause toggles the state label each time it is pressed.
        key(Key.MediaPlayPause)
        waitForState("EN PAUSE")
        key(Key.MediaPlayPause)
        waitForState("EN DIRECT")
    }

    @Test
    fun favouriteFromThePlayerIsListedAndStored() {
        val playlist = openRadios()
        compose.onNodeWithText("News Talk Radio").performClick()
        waitForState("EN DIRECT")
        compose.onNodeWithText("AJOUTER").performClick()
        waitFor("EN FAVORI")
        // Escape leaves the player, and the favourite label goes with it.
        key(Key.Escape)
        gone("EN FAVORI")
        compose.onNodeWithText("Favoris").performClick()
        gone("Jazz Standin Radio")
        assertEquals(true, shown("News Talk Radio"))
        // 3003 is the stream id of the station favourited above.
        assertEquals(listOf(3003), PlaylistStorage.loadFavoriteRadios(context, playlist).map { it.stream_id })
    }

    @Test
    fun optionsTurnOnTheBlackScreenThatAnyKeyWakes() {
        openRadios()
        compose.onNodeWithText("Jazz Standin Radio").performClick()
        waitForState("EN DIRECT")
        compose.onNodeWithText("OPTIONS").performClick()
        compose.onNodeWithText("Mode Écran Noir (Anti-brûlure)").performClick()
        waitFor("MODE PROTECTION OLED")
        // Any key, here Up, leaves the black screen and shows the player again.
        key(Key.DirectionUp)
        gone("MODE PROTECTION OLED")
        assertEquals(true, shown("Jazz Standin Radio"))
    }

    @Test
    fun serverWithoutRadioActionsListsTheLiveRadioCategory() {
        openRadios("--no-radio-actions")
        assertEquals(true, shown("Classic Rock Radio") && shown("News Talk Radio"))
        // The live category "Radio" is the only category; the radio categories are unknown here.
        assertEquals(1, compose.onAllNodesWithText("Radio").fetchSemanticsNodes().size)
        assertEquals(false, shown("Music"))
    }
}
