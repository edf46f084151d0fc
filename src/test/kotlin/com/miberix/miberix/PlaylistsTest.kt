/*
 * Drives the playlist screens end to end under Robolectric. bootstrap installs the test keystore,
 * starts the activation server and keeps the device token that every site call needs. openApp runs
 * MainActivity past its splash and then swaps its content for DomPlayerApp under an activated
 * state. The helpers poll by idling the main looper and stepping the compose clock, which the
 * effect dispatcher needs before effects and toasts can run. Each test acts only through the UI,
 * then checks local PlaylistStorage and the site's state, which it reads back over HTTP.
 */
package com.miberix.miberix

import android.app.Application
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Date
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The playlist routes of the shell behind the licence check: DomPlayerApp composed
 * with an activated state this test builds, the device token from the stand-in's bootstrap (which
 * still refuses activation), the IPTV stand-in as provider and the test-only site paths as the
 * website.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
class PlaylistsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val fr = DomAppLanguage.FRENCH
    /**
     * The IPTV server starts on first use only, with port 0, and its URL is built from the port
     * that StandIns.start returns; a test that never reads iptv starts none.
     */
    private val iptv by lazy { "http://127.0.0.1:${StandIns.start("IptvStandIn.java", "--port", "0")}" }
    /**
     * Set in bootstrap and sent as appToken in every site call, so sitePlaylists only sees this
     * device's playlists.
     */
    private lateinit var appToken: String
    /**
     * Kept so close can tear the activity down; it stays null when a test never opened the app.
     */
    private var started: ActivityController<MainActivity>? = null

    // Effects resume on the main thread after their IO work (as on a device), so their toasts show.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    // The device is bootstrapped: it holds a token, and the stand-in refuses its entry.
    @Before
    fun bootstrap() {
        TestAndroidKeyStore.install()
        // Started before initialize() runs, so the repository's bootstrap has a server to answer
        // it.
        StandIns.start("ActivationApiStandIn.java", "--bind", "127.0.0.2", "--port", "443", "--keystore", StandIns.keyStore)
        // The device must come out bootstrapped but not allowed in, which is why openApp builds an
        // activated state itself instead of going through activation.
        assertFalse(runBlocking { ActivationRepository(app).initialize() }.canEnterApp)
        // The `!!` fails setup at once if the bootstrap stored nothing.
        appToken = ActivationSecureStorage(app).load()!!.appToken
    }

    // The activity and its windows (dialogs included) end with the test.
    @After
    fun close() {
        // The safe calls make this a no-op when openApp never ran.
        started?.pause()?.stop()?.destroy()
    }

    /** MainActivity past its splash, then DomPlayerApp with an activation this test builds: home. */
    private fun openApp() {
        // setup() takes the activity through create, start and resume; the controller is kept in
        // started so close can end it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started = it }.get()
        // Nine seconds of compose clock pass so the splash ends before the view models are read.
        compose.mainClock.advanceTimeBy(9_000)
        val vms = ViewModelProvider(activity)
        // A link code shows that ActivationViewModel has finished its own start-up, so replacing
        // the content below does not race it.
        waitUntil { vms[ActivationViewModel::class.java].uiState.value.linkCode != null }
        // setContent replaces the activity's UI; the language controller is fixed to French with a
        // no-op change callback, so every text(key) lookup matches what is shown.
        activity.setContent {
            CompositionLocalProvider(LocalDomLanguageController provides DomLanguageController(fr) {}) {
                activity.DomPlayerApp(
                    ActivationUiState(isLoading = false, canEnterApp = true, showCelebration = true),
                    vms[MoviesViewModel::class.java], vms[SeriesViewModel::class.java], vms[RadioViewModel::class.java],
                    vms[LiveViewModel::class.java], vms[ActivationViewModel::class.java], fr
                ) {}
            }
        }
        compose.mainClock.advanceTimeBy(3_000)
        waitFor(text(DomTextKey.WELCOME))
    }

    private fun openPlaylists() {
        openApp()
        click(text(DomTextKey.LISTS))
        waitFor(text(DomTextKey.PLAYLISTS_TITLE))
    }

    /**
     * With a null body the request carries no body, as a GET needs; otherwise it sends JSON. Only
     * the "data" object of the reply is returned, `body!!` throws on an empty reply, and `use`
     * closes the response.
     */
    private fun site(method: String, path: String, body: String? = null): JsonObject {
        val request = Request.Builder().url("https://api.media-activation.example/_standin/site/$path")
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.getAsJsonObject("data") }
    }

    /**
     * Reads the "playlists" array from this device's state on the site, one JsonObject per
     * playlist.
     */
    private fun sitePlaylists() = site("GET", "state?appToken=$appToken").getAsJsonArray("playlists").map { it.asJsonObject }

    private fun text(key: DomTextKey) = domText(fr, key)
    /**
     * Each pass idles the main looper so posted work and toasts run, steps the compose clock by
     * one frame, then sleeps 20 ms so IO threads can move. The condition is tested first, so a
     * condition that is already true returns at once. After 30 s, check throws
     * IllegalStateException("timed out").
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(20)
        }
    }
    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Only the latest toast is compared, so a toast that a later one replaces before the next poll
     * is never seen.
     */
    private fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Waiting first is needed because onNodeWithText fails when no node matches; it also fails
     * when more than one does.
     */
    private fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    /** The form fields are read-only until OK opens them, as on a remote. */
    private fun fill(vararg values: String) = values.forEachIndexed { index, value ->
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))[index].run {
            // Value i goes to the i-th editable field in semantics order, so values must be given
            // in the form's order; passing fewer values leaves the later fields as they are.
            requestFocus()
            performKeyInput { pressKey(Key.Enter) }
            // Replacement overwrites the whole field, so filling again after a refused add does
            // not append to the old text.
            performTextReplacement(value)
        }
    }

    /**
     * Walks the add form through its three outcomes: an empty password is refused locally, wrong
     * credentials are refused by the IPTV server, and the right ones are added on the device and
     * then on the site.
     */
    @Test
    fun anXtreamPlaylistIsCheckedAddedEditedThenDeletedOnTheDeviceAndTheSite() {
        openPlaylists()
        click(text(DomTextKey.ADD_LIST_ACTION))
        click("XTREAM CODES")
        waitFor(text(DomTextKey.ADD_PLAYLIST_ACTION))
        // The empty fourth value leaves the password blank, which sets off the fill-all-fields
        // check.
        fill("Bureau", iptv, "demo", "")
        click(text(DomTextKey.ADD_PLAYLIST_ACTION))
        waitForToast(text(DomTextKey.FILL_ALL_FIELDS))
        fill("Bureau", iptv, "demo", "wrong")
        click(text(DomTextKey.ADD_PLAYLIST_ACTION))
        waitForToast(text(DomTextKey.INVALID_CREDENTIALS))
        fill("Bureau", iptv, "demo", "demo")
        click(text(DomTextKey.ADD_PLAYLIST_ACTION))
        waitForToast(text(DomTextKey.PLAYLIST_ADDED_SUCCESS))
        // The site copy arrives asynchronously, so it is polled rather than asserted.
        waitUntil { sitePlaylists().any { it["name"].asString == "Bureau" && it["username"].asString == "demo" } }

        // Edit from its options: the form starts from the stored values.
        waitUntil { PlaylistStorage.loadPlaylists(app).single { it.name == "Bureau" }.remoteId != null }
        // The remoteId wait above means the edit and the delete below act on a playlist the site
        // already knows.
        waitFor("Bureau")
        // A long click opens the card's options menu.
        compose.onNodeWithText("Bureau").performTouchInput { longClick() }
        click(text(DomTextKey.EDIT_ACTION))
        waitFor(text(DomTextKey.EDIT_PLAYLIST_ACTION))
        // Only the first field, the name, is replaced; the others keep the stored values.
        fill("Bureau 2")
        click(text(DomTextKey.EDIT_PLAYLIST_ACTION))
        waitUntil { sitePlaylists().any { it["name"].asString == "Bureau 2" } }

        // Delete: the site first, then the device.
        waitFor("Bureau 2")
        compose.onNodeWithText("Bureau 2").performTouchInput { longClick() }
        click(text(DomTextKey.DELETE_ACTION))
        click(text(DomTextKey.YES_ACTION))
        waitUntil { PlaylistStorage.loadPlaylists(app).none { it.name == "Bureau 2" } }
        // This check does not wait: once the device copy is gone, the site deletion must already
        // have happened.
        assertFalse(sitePlaylists().any { it["name"].asString == "Bureau 2" })
        waitFor(text(DomTextKey.PLAYLISTS_TITLE))
        // The card has also left the list on screen, not just storage.
        assertEquals(0, compose.onAllNodesWithText("Bureau 2").fetchSemanticsNodes().size)
    }

    @Test
    fun anM3uLinkIsAddedThenConnected() {
        openPlaylists()
        click(text(DomTextKey.ADD_LIST_ACTION))
        click(text(DomTextKey.M3U_LINK_TITLE))
        waitFor(text(DomTextKey.ADD_PLAYLIST_ACTION))
        // The M3U form has two fields: the name, then the link to the server's playlist file.
        fill("Chaînes", "$iptv/playlist.m3u")
        click(text(DomTextKey.ADD_PLAYLIST_ACTION))
        waitForToast(text(DomTextKey.PLAYLIST_ADDED_SUCCESS))
        waitUntil { sitePlaylists().any { it["name"].asString == "Chaînes" && it["type"].asString == "m3u" } }

        // Connecting makes it the playlist the device uses, marked on its card.
        click("Chaînes")
        // The last playlist in PlaylistStorage is the one the device is connected to.
        waitUntil { PlaylistStorage.loadLastPlaylist(app)?.name == "Chaînes" }
        // The card shows the label in upper case, so the expected text is upper-cased to match.
        waitFor(text(DomTextKey.CONNECTED_LABEL).uppercase())
    }

    @Test
    fun playlistsFromTheSiteArriveAndAProtectedOneOpensOnlyWithItsPinUntilTheSiteResetsIt() {
        openPlaylists()
        // The start sync brings the account's playlists; one added on the site comes with a reload.
        waitFor("Enfants")
        // A playlist added on the site does not appear until RELOAD_LIST_ACTION is clicked below.
        site("POST", "playlists", """{"appToken":"$appToken","name":"Cuisine","type":"xtream","server":"$iptv","username":"demo","password":"demo"}""")
        click(text(DomTextKey.RELOAD_LIST_ACTION))
        waitFor("Cuisine")

        click("Enfants")
        // A protected playlist opens a PIN pad whose title carries the lock before the name.
        waitFor("🔒 Enfants")
        "1111".forEach { click(it.toString()) }
        // Four wrong digits give the WRONG_PIN message and leave the device unconnected.
        waitFor(text(DomTextKey.WRONG_PIN))
        "4821".forEach { click(it.toString()) }
        // The right PIN connects it, and it becomes the last playlist.
        waitUntil { PlaylistStorage.loadLastPlaylist(app)?.name == "Enfants" }

        // The website asks to drop the PIN: the list shows the request, the device confirms it.
        val enfantsId = sitePlaylists().first { it["name"].asString == "Enfants" }["id"].asString
        // A PIN-reset request is posted on the site for the playlist's site id, and the device's
        // list then offers to remove the PIN.
        site("POST", "pin-reset-requests", """{"appToken":"$appToken","playlistId":"$enfantsId"}""")
        click("Retirer le PIN")
        // The action going away marks the confirmation as done; both the device and the site must
        // then clear pinProtected.
        waitUntil { compose.onAllNodesWithText("Retirer le PIN").fetchSemanticsNodes().isEmpty() }
        assertFalse(PlaylistStorage.loadPlaylists(app).single { it.name == "Enfants" }.pinProtected)
        assertFalse(sitePlaylists().first { it["id"].asString == enfantsId }["pinProtected"].asBoolean)
    }

    @Test
    fun anExpiredAccountKeepsItsSectionsClosed() {
        // Positional arguments give the name, server, username, password and type; these
        // credentials stand for the expired account the test expects.
        val expired = Playlist("Ancien", iptv, "expired", "expired", "xtream")
        PlaylistStorage.savePlaylists(app, listOf(expired))
        // The playlist is stored and made current before openApp, so the shell starts connected to
        // it.
        PlaylistStorage.saveLastPlaylist(app, expired)
        openApp()
        // The expiry watch reads the account of the connected playlist and keeps its date.
        waitUntil { loadPersistedExpiredStatus(app, expired) }
        click(text(DomTextKey.LIVE_HOME_TITLE))
        // The expected message is built the way the app formats it: the stored expiration is in
        // seconds and Date takes milliseconds, so for example 60 becomes 60 000.
        val expiredOn = String.format(text(DomTextKey.SUBSCRIPTION_EXPIRED_ON), formatDomDateTime(app, Date(loadPersistedAccountExpiration(app, expired) * 1000L)))
        waitFor(expiredOn)
        compose.onNodeWithText(text(DomTextKey.SUBSCRIPTION_EXPIRED)).assertExists()
        click(text(DomTextKey.CLOSE))
        // CLOSE dismisses the expiry notice, and its message must leave the tree.
        waitUntil { compose.onAllNodesWithText(expiredOn).fetchSemanticsNodes().isEmpty() }
    }
}
