package com.miberix.miberix

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Runs before(), then rule: for what must be ready before a compose rule starts its activity. */
fun beforeRule(rule: TestRule, before: () -> Unit): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            before()
            base.evaluate()
        }
    }
}.around(rule)

/** A compose rule on ComponentActivity, which Robolectric's package manager must know first. */
fun withComponentActivity(rule: TestRule): RuleChain = beforeRule(rule) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
}
