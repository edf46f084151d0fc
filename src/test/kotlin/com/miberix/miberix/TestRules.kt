/*
 * Test setup helpers. Rule chains run setup code before a compose rule launches its activity. An
 * extension on MainActivity swaps its content for the activated shell and returns the state that
 * holds the shell's route.
 */
package com.miberix.miberix

import android.content.ComponentName
import android.content.Context
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Runs before(), then rule: for what must be ready before a compose rule starts its activity. */
fun beforeRule(rule: TestRule, before: () -> Unit): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        // before runs inside the outer statement and ahead of base, which also contains the
        // wrapped rule. An exception in before therefore ends the test before that rule starts.
        override fun evaluate() {
            before()
            base.evaluate()
        }
    }
}.around(rule)

/** A compose rule on ComponentActivity, which Robolectric's package manager must know first. */
fun withComponentActivity(rule: TestRule): RuleChain = beforeRule(rule) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // Without this entry, launching ComponentActivity fails under Robolectric. The IfNotPresent
    // call leaves any existing registration alone.
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
}

/**
 * MainActivity's own content replaced, on its ComposeView, by the shell (DomPlayerApp) behind an
 * activated state the test builds, in French; returns the shell's route.
 */
fun MainActivity.showActivatedShell(): MutableState<String> {
    // The shell receives the activity-scoped view models, each created on first request.
    val provider = ViewModelProvider(this)
    (requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ComposeView).setContent {
        DomPlayerApp(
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
    // Reads the private field openedSection by reflection, so renaming it fails only at run time.
    // The returned state is the field's own object, not a copy.
    @Suppress("UNCHECKED_CAST")
    return MainActivity::class.java.getDeclaredField("openedSection").apply { isAccessible = true }.get(this) as MutableState<String>
}
