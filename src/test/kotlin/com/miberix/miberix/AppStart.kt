package com.miberix.miberix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: MainActivity under Robolectric, with the activation stand-in answering the
 * activation host. Past the splash it saves the screen to target/app-start.png and prints the
 * texts it shows. Run with `mvn -B -q test -Dtest=AppStart` (not part of the test suite).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        TestAndroidKeyStore.install()
        StandIns.start("ActivationApiStandIn.java", "--bind", "127.0.0.2", "--port", "443", "--keystore", StandIns.keyStore)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val activation = ViewModelProvider(activity)[ActivationViewModel::class.java]

        // The splash runs about 6.5 s, timed on both the system clock and the compose clock: both
        // are moved past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        compose.mainClock.advanceTimeBy(7_000)
        // The activation answer comes back on the main looper.
        val deadline = System.currentTimeMillis() + 30_000
        // Unlike an assertion, this loop simply stops at the deadline, so the screen is saved even
        // if no code ever arrives.
        while (activation.uiState.value.linkCode == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        compose.waitForIdle()

        val decor = activity.window.decorView
        // The bitmap has the decor view's laid-out size, so the whole window is captured.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        // PNG is lossless, so the quality argument has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Screen saved to ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
        println("Visible texts:")
        // The unmerged tree lists every text node, and each node's Text property is a list, so the
        // lists are flattened into single lines.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            .forEach { println("  $it") }
    }
}
