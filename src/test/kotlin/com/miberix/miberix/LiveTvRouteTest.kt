package com.miberix.miberix

import android.app.Application
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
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

/** Live TV (J17) reached from home through the shell's tv route (DomPlayerApp behind an activated state the test builds). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
class LiveTvRouteTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    // The activity prepares the parental PIN keys under AndroidKeyStore as it starts.
    val rules: RuleChain = beforeRule(compose) { TestAndroidKeyStore.install() }

    private val playlist = Playlist("Stand-in", "http://127.0.0.1:" + StandIns.start("IptvStandIn.java", "--port", "0"), "demo", "demo", "xtream")

    private val catalog by lazy { DomCatalogRepository(DomDatabaseProvider.get(app).catalogDao()) }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun liveChosenAtHomeShowsTheConnectedPlaylistsChannelsAndBackGoesHome() {
        assertTrue(PlaylistStorage.savePlaylists(app, listOf(playlist)) && PlaylistStorage.saveLastPlaylist(app, playlist))
        val activity = compose.activity
        val provider = ViewModelProvider(activity)
        // MainActivity set its own content: it is replaced on its ComposeView.
        (activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ComposeView).setContent {
            activity.DomPlayerApp(
                activationState = ActivationUiState(isLoading = false, linkStatus = "activated", canEnterApp = true),
                moviesVm = provider[MoviesViewModel::class.java],
                seriesVm = provider[SeriesViewModel::class.java],
                radioVm = provider[RadioViewModel::class.java],
                liveVm = provider[LiveViewModel::class.java],
                activationVm = provider[ActivationViewModel::class.java],
                currentLanguage = DomAppLanguage.FRENCH,
                onLanguageChange = {}
            )
        }
        @Suppress("UNCHECKED_CAST")
        val route = MainActivity::class.java.getDeclaredField("openedSection").apply { isAccessible = true }.get(activity) as MutableState<String>
        compose.runOnUiThread { route.value = "home" }
        // Once the shell's automatic sync has filled Room, live opens from home straight from it.
        val key = domCacheKey(playlist)
        compose.waitUntil(30_000) {
            runBlocking { catalog.getSyncState(key, "live")?.status } == "success" && !DomPremiumBackgroundSync.isAutomaticSyncRunning(key)
        }
        compose.onNode(hasClickAction() and hasText(domText(DomAppLanguage.FRENCH, DomTextKey.LIVE_HOME_TITLE))).performClick()
        compose.waitUntil(30_000) { shown("Info 24") && shown("News") }
        assertEquals("tv", route.value)

        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals("home", route.value)
    }
}
