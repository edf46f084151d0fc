/*
 * Covers the parental PIN through the settings screen and the side-menu PIN dialog, plus the
 * storage and classifier rules beneath them. UI tests click digit and action labels, then wait on
 * stored state, because PIN hashing finishes off the main thread. Rule tests call PlaylistStorage
 * and DomParentalClassifier directly. The test AndroidKeyStore is installed before each test,
 * since the PIN store's key lives there.
 */
package com.miberix.miberix

import android.app.Application
import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.security.KeyStore

/**
 * Parental control: the PIN made, changed and removed from the settings, the side menu's
 * lock, and the rules under them (PIN throttling and recovery, the adult-category classifier).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land")
class ParentalControlTest {
    private val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val english = DomAppLanguage.ENGLISH
    private val strings = parentalControlStrings(english)
    /**
     * One plain category and two the classifier treats as adult when locked.
     */
    private val categories = listOf(XtreamCategory("1", "News"), XtreamCategory("2", "XXX Adultes"), XtreamCategory("3", "Erótico"))

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    @Before
    fun keyStore() = TestAndroidKeyStore.install()

    private fun click(label: String) {
        // onFirst, because a digit or title label can appear more than once on screen.
        compose.onAllNodesWithText(label).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun shown(label: String) = compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()

    /**
     * Types each digit on the on-screen pad, then validates.
     */
    private fun enter(pin: String) {
        pin.forEach { click(it.toString()) }
        click(strings.validate)
    }

    private fun state() = PlaylistStorage.loadParentalSecurityState(context)

    // Waits on storage, not on frames, while a PIN is hashed (PBKDF2) off the main thread.
    private fun awaitStored(condition: () -> Boolean) {
        // Polls up to 100 times, 50 ms apart (about 5 s). On the first true it waits for idle and
        // returns.
        repeat(100) { if (condition()) return compose.waitForIdle(); Thread.sleep(50) }
        throw AssertionError("storage never reached the expected state")
    }

    @Test
    fun pinIsCreatedChangedAndDeletedFromTheSettings() {
        compose.setContent {
            CompositionLocalProvider(LocalDomLanguageController provides DomLanguageController(english) {}) {
                SettingsScreen(null, DomCatalogRepository(DomDatabaseProvider.get(context).catalogDao()), {}, {})
            }
        }
        click(domText(english, DomTextKey.PARENTAL_CONTROL))
        compose.waitUntil(5_000) { shown(strings.createPin) }
        click(strings.createPin)
        // An empty PIN is refused before storage is asked.
        click(strings.validate)
        assertTrue(shown(strings.invalidPin))
        // Creating asks for the PIN twice, the second entry confirming the first. A new PIN starts
        // locked.
        enter("1234")
        enter("1234")
        awaitStored { state().hasPin }
        compose.waitUntil(5_000) { shown(strings.pinCreated) }
        assertTrue(state().isLocked)

        click(strings.changePin)
        enter("9999")
        // A wrong current PIN is refused before a new one is asked for.
        compose.waitUntil(5_000) { shown(strings.incorrectPin) }
        enter("1234")
        // The new-PIN step shows its title uppercased in English.
        compose.waitUntil(5_000) { shown(strings.newPinTitle.uppercase(english.locale)) }
        enter("5678")
        enter("5678")
        // The change is done once the new PIN verifies.
        awaitStored { PlaylistStorage.verifyParentalPin(context, "5678").status == ParentalPinVerificationStatus.VERIFIED }
        compose.waitUntil(5_000) { shown(strings.pinChanged) }

        click(strings.deletePin)
        // Deleting needs the current PIN.
        enter("5678")
        awaitStored { !state().hasPin }
        compose.waitUntil(5_000) { shown(strings.pinDeleted) }
    }

    @Test
    fun sideMenuLockNeedsThePinAndHidesAdultCategories() {
        assertTrue(PlaylistStorage.saveParentalPin(context, "1234", isLocked = false))
        // Saved unlocked, so the classifier keeps all three categories.
        assertEquals(3, DomParentalClassifier.build(state().isLocked, categories).filterCategories(categories).size)
        var locked = false
        var open = true
        compose.setContent {
            CompositionLocalProvider(LocalDomLanguageController provides DomLanguageController(english) {}) {
                if (open) DomParentalPinDialog(isParentalLocked = locked, onLockChanged = { locked = it }, onDismiss = { open = false })
            }
        }
        compose.waitUntil(5_000) { shown("1") }
        "0000".forEach { click(it.toString()) }
        compose.waitUntil(5_000) { shown(domText(english, DomTextKey.WRONG_PIN)) }
        assertFalse(state().isLocked)
        "1234".forEach { click(it.toString()) }
        // The right PIN calls onLockChanged(true) and stores the lock.
        compose.waitUntil(5_000) { locked }
        assertTrue(state().isLocked)
        // With the lock on, adult categories leave the menus.
        val visible = DomParentalClassifier.build(state().isLocked, categories).filterCategories(categories)
        assertEquals(listOf("News"), visible.map { it.category_name })
    }

    @Test
    fun wrongPinsAreThrottledAndTheRecoveryHashStillChecksThePin() {
        assertTrue(PlaylistStorage.saveParentalPin(context, "1234", isLocked = true))
        val status = { pin: String -> PlaylistStorage.verifyParentalPin(context, pin) }
        // An empty PIN is rejected as a format error.
        assertEquals(ParentalPinVerificationStatus.INVALID_FORMAT, status("").status)
        assertEquals(ParentalPinVerificationStatus.INCORRECT, status("0000").status)
        assertEquals(ParentalPinVerificationStatus.INCORRECT, status("0001").status)
        // The third failure imposes a wait, during which even the right PIN is refused.
        assertEquals(ParentalPinVerificationResult(ParentalPinVerificationStatus.RETRY_LATER, 5_000L), status("0002"))
        assertEquals(ParentalPinVerificationStatus.RETRY_LATER, status("1234").status)
        // A wait stored far ahead (a clock moved back) is cut to the longest wait.
        val prefs = context.getSharedPreferences("dom_player_pro_parental", Context.MODE_PRIVATE)
        // A retry time one hour ahead must come back as at most 30 000 ms.
        prefs.edit().putLong("parental_retry_after_epoch_ms", System.currentTimeMillis() + 3_600_000L).commit()
        assertTrue(status("1234").retryAfterMillis <= 30_000L)
        // Resetting the stored retry time to 0 ends the wait.
        prefs.edit().putLong("parental_retry_after_epoch_ms", 0L).commit()
        assertEquals(ParentalPinVerificationStatus.VERIFIED, status("1234").status)

        // With the keystore key lost, the PBKDF2 hash still checks the PIN and rebuilds the store.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("dom_player_pro_parental_pin_aes_v1")
        // Once the key is deleted, the state reports that recovery is needed.
        assertTrue(state().isRecoveryRequired)
        assertEquals(ParentalPinVerificationStatus.INCORRECT, status("4321").status)
        assertEquals(ParentalPinVerificationStatus.VERIFIED, status("1234").status)
        // A correct PIN during recovery rebuilds the store and clears the flag.
        assertFalse(state().isRecoveryRequired)
    }

    @Test
    fun classifierBlocksAdultNamesOnlyWhileLocked() {
        val locked = DomParentalClassifier.build(true, categories + XtreamCategory("4", "Pinkie & Friends"))
        // When locked, only News (id 1) passes among ids 1 to 4: 2, 3 and the added "Pinkie &
        // Friends" (4) are blocked.
        assertEquals(listOf("1"), (categories.map { it.category_id } + "4").filter(locked::allows))
        // An unknown id is allowed by default. BLOCK mode refuses it, a classifier that isn't
        // ready refuses even News, and unlocked allows the adult id.
        assertTrue(locked.allows("99"))
        assertFalse(locked.copy(unclassifiedMode = DomParentalUnclassifiedMode.BLOCK).allows("99"))
        assertFalse(locked.copy(classificationReady = false).allows("1"))
        assertTrue(DomParentalClassifier.build(false, categories).allows("2"))
    }
}
