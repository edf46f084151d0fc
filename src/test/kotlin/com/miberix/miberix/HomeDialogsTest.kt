/*
 * Composes the home dialogs alone in a bare ComponentActivity, each checked against a server
 * StandIns starts for that test. The update test covers the startup check and the dialog's
 * download, permission and install steps. The other tests cover the admin messages poll and read
 * marking, the account overlay's licence and playlist expiry, and the help dialog. Expected texts
 * come from the app's own French text functions, so the assertions follow the app's wording.
 */
package com.miberix.miberix

import android.app.Application
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home dialogs composed as the shell shows them: update, messages, account, help. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeDialogsTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The language every text lookup below uses.
     */
    private val fr = DomAppLanguage.FRENCH

    // The compose rule hosts its content in a bare ComponentActivity, registered before it starts.
    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    /**
     * Waits up to 30 s until at least one node shows exactly this text.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun updateFoundOnceAtEntryIsOfferedDownloadedCheckedThenNeedsTheInstallPermission() {
        StandIns.start("UpdateStandIn.java", "--bind", "127.0.0.3", "--port", "443", "--keystore", StandIns.keyStore)
        // Resets the update server's manifest before the check; the request must succeed.
        val reset = Request.Builder().url("https://media-updates.example/test-only/manifest").post(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(reset).execute().use { check(it.isSuccessful) }
        // The shell's startup check: nothing before home, then one check once home shows.
        val started = mutableStateOf(false)
        val screen = mutableStateOf("activation")
        val found = mutableStateOf<AppUpdateManifest?>(null)
        val manager = AppUpdateManager(app)
        val activated = mutableStateOf<ActivationUiState?>(ActivationUiState(canEnterApp = true))
        // While the screen is still activation, the check does nothing and started stays false, so
        // the next call can still run.
        runBlocking { startupUpdateCheck(manager, started, activated, screen, found) }
        assertEquals(false, started.value)
        screen.value = "home"
        // Once home shows, the check runs and finds version 1.0.6.
        runBlocking { startupUpdateCheck(manager, started, activated, screen, found) }
        assertEquals("1.0.6", found.value?.versionName)

        // The dialog is composed only while a manifest is held, and dismissing it clears that
        // manifest.
        compose.setContent { found.value?.let { UpdateDialog(onDismiss = { found.value = null }, startupUpdate = it) } }
        compose.onNodeWithText(domUpdateValue(fr, DomUpdateTextKey.AVAILABLE, "1.0.6")).assertExists()
        compose.onNodeWithText(domStartupUpdatePromptLabel(fr, DomStartupUpdatePromptLabel.UPDATE_NOW)).performClick()
        waitForText(domUpdateText(fr, DomUpdateTextKey.VERIFIED))
        // Once the download is verified, the cache's updates folder holds just the 1.0.6 APK.
        assertEquals(listOf("DF-PLAYER-PRO-TV-1.0.6.apk"), File(app.cacheDir, "updates").list()?.toList())

        // Robolectric's package manager refuses installs from unknown sources: the dialog asks first.
        compose.onNodeWithText(domUpdateText(fr, DomUpdateTextKey.AUTHORIZE)).performClick()
        // Authorize opens the unknown-sources settings page for this package.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:${app.packageName}", intent.data.toString())
        // Back from there with the permission given, Install hands the APK to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Going back to STARTED and then RESUMED plays the return from settings, and after it
        // Install is offered.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText(domUpdateText(fr, DomUpdateTextKey.INSTALL)).performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI under the app's updates authority.
        assertEquals("content://${app.packageName}.updates/updates/DF-PLAYER-PRO-TV-1.0.6.apk", install.data.toString())
    }

    @Test
    fun messagesListedOneReadAndTheBadgeGoesDown() {
        StandIns.start("MessagesStandIn.java", "--bind", "127.0.0.4", "--port", "443", "--keystore", StandIns.keyStore)
        // A token unique to this run, saved as the stored activation so the message requests and
        // the check below carry it.
        val token = "home-token-${System.nanoTime()}"
        TestAndroidKeyStore.install()
        ActivationSecureStorage(app).save(StoredActivationState(appToken = token, linkSessionId = "link-1"))
        // Starts at -1, so the wait for 4 can only pass after a report arrives.
        var badge by mutableIntStateOf(-1)
        compose.setContent {
            // As the shell wires them: the poll feeds the home badge, the dialog updates it.
            AdminMessagesSyncEffect(onUnreadCountChanged = { badge = it })
            AdminMessagesDialog(onDismiss = {}, onUnreadCountChanged = { badge = it })
        }
        // Four messages are unread at first.
        compose.waitUntil(30_000) { badge == 4 }
        waitForText("Renew your licence")

        // Opening one message marks it read, so the badge and the stored count both drop to 3.
        compose.onNodeWithText("Version 1.0.6 is out").performClick()
        compose.waitUntil(5_000) { badge == 3 }
        assertEquals(3, AdminMessageStorage.unreadCount(app))
        val list = Request.Builder().url("https://messages-admin.example/api/public/messages").header("Authorization", "Bearer $token").build()
        // Polls the server until exactly this message is marked read there.
        compose.waitUntil(30_000) {
            val messages = OkHttpClient().newCall(list).execute().use { JsonParser.parseString(it.body!!.string()) }
                .asJsonObject["messages"].asJsonArray.map { it.asJsonObject }
            messages.filter { it["read"].asBoolean }.map { it["id"].asString } == listOf("msg-2024-12-new-version")
        }
    }

    @Test
    fun accountShowsTheLicenceAndPlaylistExpiryAndZoomsTheQr() {
        val port = StandIns.start("IptvStandIn.java", "--port", "0")
        val server = "http://127.0.0.1:$port"
        val account = Request.Builder().url("$server/player_api.php?username=demo&password=demo").build()
        // The expiry the playlist account reports, in seconds since the epoch.
        val expSeconds = OkHttpClient().newCall(account).execute().use { JsonParser.parseString(it.body!!.string()) }
            .asJsonObject["user_info"].asJsonObject["exp_date"].asString.toLong()
        val state = ActivationUiState(
            isLoading = false,
            linkCode = "TV7K2Q",
            qrUrl = "https://media-activation.example/link?code=TV7K2Q",
            entitlement = ActivationEntitlement(active = true, type = "annual", state = "active", expiresAt = "2027-03-01T00:00:00Z"),
            canEnterApp = true,
        )
        compose.setContent { AccountOverlay(state, Playlist("Salon", server, "demo", "demo", "xtream"), onDismiss = {}) }

        // The annual licence type and its expiry date, shown as day/month/year.
        compose.onNodeWithText("Annuelle").assertExists()
        compose.onNodeWithText("01/03/2027").assertExists()
        // The playlist expiry appears as the date part of the app's date-time format, after
        // converting seconds to milliseconds.
        waitForText(formatDomDateTime(app, Date(expSeconds * 1000L)).substringBefore(' '))

        // Clicking the QR opens a zoomed copy, so the link code then appears twice.
        compose.onNodeWithContentDescription(domText(fr, DomTextKey.SCAN_MANAGE_LISTS)).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("TV7K2Q").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun helpOpensFromTheActivationScreenAndCloses() {
        // Help needs no server: it opens from the activation screen, and Understood closes it.
        compose.setContent { ActivationScreen(ActivationUiState(isLoading = false, linkCode = "TV7K2Q"), {}, {}, {}) }
        compose.onNodeWithText(domText(fr, DomTextKey.HELP_ACTION)).performClick()
        compose.onNodeWithText(domText(fr, DomTextKey.HOW_TO_ACTIVATE_TITLE)).assertExists()
        compose.onNodeWithText(domText(fr, DomTextKey.UNDERSTOOD)).performClick()
        compose.onNodeWithText(domText(fr, DomTextKey.HELP_TITLE)).assertDoesNotExist()
    }
}
