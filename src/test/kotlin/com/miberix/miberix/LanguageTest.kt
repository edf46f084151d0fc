/*
 * Checks the app language from end to end. A stored choice is read back, and a
 * DomLanguageController wired to storage and Compose state switches the shown text. Messages
 * produced in one language are rendered in another. Every text key of every catalogue must have a
 * non-blank text in every DomAppLanguage.
 */
package com.miberix.miberix

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LanguageTest {
    private val compose = createComposeRule()

    // The compose rule hosts its content in a bare ComponentActivity, which the app manifest does
    // not declare; it is registered before the rule starts it.
    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    @Test
    fun chosenLanguageIsStoredAndShownAndAmericanEnglishReadsEnglish() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Nothing is saved at the start, so hasSavedLanguage is false. Saving the name "Deutsch"
        // must then load back as GERMAN.
        assertFalse(LanguageStorage.hasSavedLanguage(context))
        LanguageStorage.saveLanguage(context, "Deutsch")
        // language is Compose state read inside setContent, so assigning it in the controller's
        // callback recomposes with the new controller and its texts.
        var language by mutableStateOf(LanguageStorage.loadAppLanguage(context))
        assertEquals(DomAppLanguage.GERMAN, language)
        lateinit var controller: DomLanguageController
        // Wired as MainActivity wires it: the controller stores the choice and recomposes.
        compose.setContent {
            controller = DomLanguageController(language) {
                LanguageStorage.saveLanguage(context, it)
                language = it
            }
            CompositionLocalProvider(LocalDomLanguageController provides controller) {
                PremiumPageBackButton(FocusRequester(), FocusRequester(), onClick = {})
            }
        }
        // The back button shows its label uppercased, so the German label proves the stored choice
        // reached the composition.
        compose.onNodeWithText("ZURÜCK").assertExists()

        // The callback must do two things: persist the choice, which the next load checks, and
        // update the state, which the shown label checks.
        compose.runOnIdle { controller.updateLanguage(DomAppLanguage.AMERICAN_ENGLISH) }
        assertEquals(DomAppLanguage.AMERICAN_ENGLISH, LanguageStorage.loadAppLanguage(context))
        // American English reuses the English back label, so the shown text is that label
        // uppercased with the American English locale.
        val english = domText(DomAppLanguage.ENGLISH, DomTextKey.BACK)
        assertEquals(english, domText(DomAppLanguage.AMERICAN_ENGLISH, DomTextKey.BACK))
        compose.onNodeWithText(english.uppercase(DomAppLanguage.AMERICAN_ENGLISH.locale)).assertExists()
    }

    @Test
    fun deferredMessagesFollowTheChosenLanguage() {
        val german = DomAppLanguage.GERMAN
        // domDeferredUiText re-renders a message already produced in another language: a known
        // French text maps to its German counterpart.
        assertEquals("Radiosender bereit", domDeferredUiText(german, "Radios pretes"))
        // In a "prefix : detail" message, each French part is replaced by its German text and the
        // " : " separator is kept.
        assertEquals(
            "${domText(german, DomTextKey.PREPARATION_FAILED_PREFIX)} : ${domText(german, DomTextKey.WRONG_PIN)}",
            domDeferredUiText(german, "${domText(DomAppLanguage.FRENCH, DomTextKey.PREPARATION_FAILED_PREFIX)} : ${domText(DomAppLanguage.FRENCH, DomTextKey.WRONG_PIN)}")
        )
        // A retry message first made in Korean keeps its trailing "30 s.", while the leading text
        // becomes the German one.
        assertEquals(
            "${parentalControlStrings(german).retryLater} 30 s.",
            domDeferredUiText(german, "${parentalControlStrings(DomAppLanguage.KOREAN).retryLater} 30 s.")
        )
        assertEquals("Texte inconnu", domDeferredUiText(german, "Texte inconnu"))
    }

    @Test
    fun everyKeyHasATextInEveryLanguage() {
        // Sorted by language name, so the failure message lists languages in a stable order.
        val gaps = sortedMapOf<String, MutableList<String>>()
        // For every language and key, a text that throws or is blank is recorded as "KeyClass.KEY"
        // under the language name. runCatching turns a throwing lookup into a gap rather than a
        // test error.
        fun <K : Enum<K>> check(keys: List<K>, text: (DomAppLanguage, K) -> String) =
            DomAppLanguage.entries.forEach { language ->
                keys.forEach { key ->
                    if (runCatching { text(language, key) }.getOrNull().isNullOrBlank()) {
                        gaps.getOrPut(language.name) { mutableListOf() } += "${key.javaClass.simpleName}.${key.name}"
                    }
                }
            }
        check(DomTextKey.entries) { language, key -> domText(language, key) }
        check(DomCommonTextKey.entries) { language, key -> domCommonText(language, key) }
        check(DomHelpTextKey.entries) { language, key -> domHelpText(language, key) }
        check(DomCatalogueTextKey.entries) { language, key -> domCatalogueText(language, key) }
        check(DomPlayerTextKey.entries) { language, key -> domPlayerText(language, key) }
        check(DomVodTextKey.entries) { language, key -> domVodText(language, key) }
        check(DomUpdateTextKey.entries) { language, key -> domUpdateText(language, key) }
        check(DomAccessibilityTextKey.entries) { language, key -> domAccessibilityText(language, key) }
        check(DomActivationStateKey.entries) { language, key -> domActivationStateText(language, key) }
        check(DomStartupUpdatePromptLabel.entries) { language, key -> domStartupUpdatePromptLabel(language, key) }
        // The test passes only when no gap was recorded. Otherwise each language line shows its
        // gap count and first three keys.
        assertTrue(
            gaps.entries.joinToString("\n") { (language, keys) -> "$language lacks ${keys.size}: ${keys.take(3)}..." },
            gaps.isEmpty()
        )
    }
}
