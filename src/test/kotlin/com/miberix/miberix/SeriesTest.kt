package com.miberix.miberix

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-xhdpi")
class SeriesTest {
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    private val port = StandIns.start("IptvStandIn.java", "--port", "0")
    private val playlist = Playlist("Stand-in", "http://127.0.0.1:$port", "demo", "demo", "xtream")

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun probe() {
        TestAndroidKeyStore.install()
        val repository = DomCatalogRepository(Room.inMemoryDatabaseBuilder(app, DomPlayerRoomDatabase::class.java).build().catalogDao())
        compose.setContent { SeriesScreen(playlist, SeriesViewModel(), repository, mutableStateOf(false), onBackClick = {}) }
        waitForText("The Twilight Zone")
        compose.waitForIdle()
        java.io.File("/tmp/probe/grid.txt").writeText(compose.onRoot(useUnmergedTree = false).printToString())
        compose.onNode(hasClickAction() and hasText("The Twilight Zone")).performClick()
        compose.waitForIdle()
        Thread.sleep(3000)
        compose.waitForIdle()
        java.io.File("/tmp/probe/detail.txt").writeText(compose.onRoot().printToString())
        compose.onNode(hasClickAction() and hasText("REGARDER")).performClick()
        compose.waitForIdle()
        waitForText("Saison 1")
        compose.waitForIdle()
        java.io.File("/tmp/probe/seasons.txt").writeText(compose.onRoot().printToString())
        compose.onNode(hasClickAction() and hasText("One for the Angels", substring = true)).performClick()
        compose.waitForIdle()
        Thread.sleep(4000)
        compose.waitForIdle()
        java.io.File("/tmp/probe/player.txt").writeText(compose.onRoot().printToString())
    }
}
