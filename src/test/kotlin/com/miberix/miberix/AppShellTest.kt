package com.miberix.miberix

import android.net.Uri
import android.os.Looper
import android.os.Process
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.miberix.miberix.ui.theme.MIBERIXTheme
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppShellTest {
    // Effects run on a test dispatcher moved by the compose clock, so after a switch to an IO
    // thread they resume on the main thread, as they do in the app.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    @Before
    fun startStandIn() {
        TestAndroidKeyStore.install()
        StandIns.start("ActivationApiStandIn.java", "--bind", "127.0.0.2", "--port", "443", "--keystore", StandIns.keyStore)
    }

    /**
     * Each turn runs the main looper's pending work, moves compose one frame and sleeps 20 ms. It
     * fails with "timed out" after 30 s of wall time.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(20)
        }
    }

    // Starts MainActivity and lets the splash (its typing, then the rest of its 6.5 s) run out.
    private fun startPastSplash(): Pair<MainActivity, ActivationViewModel> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 9 s on the compose clock safely covers the 6.5 s splash.
        compose.mainClock.advanceTimeBy(9_000)
        return activity to ViewModelProvider(activity)[ActivationViewModel::class.java]
    }

    @Test
    fun theStartShowsTheActivationCodeAndARefreshKeepsTheAppOut() {
        val (activity, activation) = startPastSplash()
        idleUntil { activation.uiState.value.linkCode != null }
        val language = LanguageStorage.loadAppLanguage(activity)
        val code = activation.uiState.value.linkCode!!
        compose.onNodeWithText(code).assertExists()
        compose.onNodeWithText(domText(language, DomTextKey.ENTER_ACTIVATION_CODE)).assertExists()
        // Continue opens the website the texts name, with the code.
        compose.onNodeWithText(domText(language, DomTextKey.CONTINUE_ACTION)).performClick()
        // The click starts an activity whose data is the portal URL with the URL-encoded code as
        // its query.
        assertEquals("https://tvportal.example?code=" + Uri.encode(code), shadowOf(activity).nextStartedActivity.dataString)

        compose.onNodeWithText(domText(language, DomTextKey.RELOAD_ACTION)).performClick()
        // The refresh is over when a message is set and the view model is no longer busy.
        idleUntil { activation.uiState.value.message != null && !activation.uiState.value.isBusy }
        assertFalse(activation.uiState.value.canEnterApp)
        compose.onNodeWithText(code).assertExists()
        compose.onNodeWithText(domActivationUiText(language, activation.uiState.value.message!!)).assertExists()
        // The home title is absent, so the app stayed on the activation screen.
        compose.onNodeWithText(domText(language, DomTextKey.WELCOME)).assertDoesNotExist()
    }

    @Test
    fun behindTheCheckHomeChangesTheLanguageAndAsksBeforeQuitting() {
        val (activity, activation) = startPastSplash()
        idleUntil { activation.uiState.value.linkCode != null }
        // An activation as the server reports it the moment it happens, built here: the app shows
        // the celebration, then enters home.
        val activated = ActivationUiState(
            isLoading = false,
            linkStatus = "activated",
            statusLabel = ActivationPolicy.statusLabel("activated", ActivationEntitlement(active = true, type = "annual", state = "license_active")),
            statusTone = ActivationTone.SUCCESS,
            entitlement = ActivationEntitlement(active = true, type = "annual", state = "license_active"),
            canEnterApp = true,
            showCelebration = true,
        )
        // This replaces the activity's content with the app shell fed the built state, while the
        // view models still come from the activity.
        activity.setContent {
            val languageState = remember { mutableStateOf(LanguageStorage.loadAppLanguage(activity)) }
            // The controller writes languageState, so a language change recomposes the whole tree
            // with the new language.
            CompositionLocalProvider(LocalDomLanguageController provides DomLanguageController(languageState.value) { languageState.value = it }) {
                MIBERIXTheme {
                    TvAdaptiveLayout {
                        activity.DomPlayerApp(
                            activationState = activated,
                            moviesVm = ViewModelProvider(activity)[MoviesViewModel::class.java],
                            seriesVm = ViewModelProvider(activity)[SeriesViewModel::class.java],
                            radioVm = ViewModelProvider(activity)[RadioViewModel::class.java],
                            liveVm = ViewModelProvider(activity)[LiveViewModel::class.java],
                            activationVm = activation,
                            currentLanguage = languageState.value,
                            onLanguageChange = { next ->
                                LanguageStorage.saveLanguage(activity, next)
                                languageState.value = next
                            }
                        )
                    }
                }
            }
        }
        // The route is already past the splash, on the activation screen.
        val english = LanguageStorage.loadAppLanguage(activity)
        compose.waitForIdle()
        compose.onNodeWithText(domCommonText(english, DomCommonTextKey.DEVICE_ACTIVATED)).assertExists()
        // 3 s of compose time lets the celebration run out before home is expected.
        compose.mainClock.advanceTimeBy(3_000)
        // Exactly one welcome node is waited for, which shows that home has replaced the
        // activation screen.
        idleUntil { compose.onAllNodesWithTextCount(domText(english, DomTextKey.WELCOME)) == 1 }
        compose.onNodeWithText(domText(english, DomTextKey.LIVE_HOME_TITLE)).assertExists()

        // Language: a card marks German, Validate applies and stores it.
        compose.onNodeWithText(domText(english, DomTextKey.LANGUAGE_ACTION)).performClick()
        compose.onNodeWithText(DomAppLanguage.GERMAN.displayName).performClick()
        compose.onNodeWithText(domText(english, DomTextKey.VALIDATE)).performClick()
        compose.waitForIdle()
        // The choice is both stored and applied: the German welcome is shown and the English one
        // is gone.
        assertEquals(DomAppLanguage.GERMAN, LanguageStorage.loadAppLanguage(activity))
        compose.onNodeWithText(domText(DomAppLanguage.GERMAN, DomTextKey.WELCOME)).assertExists()
        compose.onNodeWithText(domText(english, DomTextKey.WELCOME)).assertDoesNotExist()

        // Quit: No keeps the app, Yes ends the process.
        val german = DomAppLanguage.GERMAN
        compose.onNodeWithText(domText(german, DomTextKey.QUIT_ACTION)).performClick()
        compose.onNodeWithText(domText(german, DomTextKey.EXIT_CONFIRMATION)).assertExists()
        compose.onNodeWithText(domText(german, DomTextKey.NO_ACTION)).performClick()
        compose.onNodeWithText(domText(german, DomTextKey.EXIT_CONFIRMATION)).assertDoesNotExist()
        // "No" closes the dialog without ending the process, which ShadowProcess records.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        compose.onNodeWithText(domText(german, DomTextKey.QUIT_ACTION)).performClick()
        compose.onNodeWithText(domText(german, DomTextKey.YES_ACTION)).performClick()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    /**
     * This counts matching nodes instead of asserting, so idleUntil can poll it without throwing.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
