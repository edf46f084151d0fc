/*
 * Drives the device-side playlist repositories against a server that also plays the website, so
 * each test changes state on one side and checks it on the other. bootstrap installs the test key
 * store, starts the server and runs activation initialization, which must leave the app locked. It
 * then keeps the app token that initialization stored. The site helpers send that token so the
 * server acts on this device's playlists. Each test goes through the repositories the app uses and
 * reads the outcome back through siteState.
 */
package com.miberix.miberix

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Behind the licence check with the app token the stand-in issues at bootstrap (activation itself
 * stays refused); the test acts as the website through the stand-in's test-only /_standin/site/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DevicePlaylistSiteTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var appToken: String

    @Before
    fun bootstrap() {
        TestAndroidKeyStore.install()
        StandIns.start("ActivationApiStandIn.java", "--bind", "127.0.0.2", "--port", "443", "--keystore", StandIns.keyStore)
        // Initialization leaves an app token in secure storage even though canEnterApp stays
        // false. The load below would throw if it had not.
        val snapshot = runBlocking { ActivationRepository(context).initialize() }
        assertFalse(snapshot.canEnterApp)
        appToken = ActivationSecureStorage(context).load()!!.appToken
    }

    /**
     * Sends a website action and returns only the response's data object. A non-JSON body or a
     * missing body throws and fails the test. The return inside use still closes the response.
     */
    private fun site(method: String, path: String, body: String? = null): JsonObject {
        val request = Request.Builder().url("https://api.media-activation.example/_standin/site/$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .build()
        OkHttpClient().newCall(request).execute().use { response ->
            return JsonParser.parseString(response.body!!.string()).asJsonObject.getAsJsonObject("data")
        }
    }

    private fun siteState() = site("GET", "state?appToken=$appToken")

    /**
     * Looks up the site's id by display name; the first match wins, and a missing name throws
     * NoSuchElementException.
     */
    private fun sitePlaylistId(name: String): String =
        siteState().getAsJsonArray("playlists").map { it.asJsonObject }
            .first { it.get("name").asString == name }.get("id").asString

    @Test
    fun aPinResetRequestedOnTheSiteIsShownThenConfirmed() = runBlocking {
        val repository = PlaylistPinResetRepository(context)
        // Nothing may be pending before the site asks, so a leftover request would fail here.
        assertEquals(null, repository.pollPending().request)
        val playlistId = sitePlaylistId("Enfants")
        site("POST", "pin-reset-requests", """{"appToken":"$appToken","playlistId":"$playlistId"}""")

        val request = repository.pollPending().request
        assertNotNull(request)
        assertEquals(playlistId, request!!.playlistId)
        // Confirming clears the PIN flag on the site's copy of the playlist and leaves no pending
        // request behind.
        assertTrue(repository.decide(request.id, confirm = true).applied)

        val enfants = siteState().getAsJsonArray("playlists").map { it.asJsonObject }.first { it.get("id").asString == playlistId }
        assertFalse(enfants.get("pinProtected").asBoolean)
        assertEquals(null, repository.pollPending().request)
    }

    @Test
    fun aPlaylistAddedOnTheSiteArrivesByTheSyncAndTheRuntimeStatusIsReported() = runBlocking {
        val repository = DevicePlaylistSyncRepository(context)
        // The first sync adds the server's three starting playlists, with the other two counts
        // zero.
        assertEquals(DevicePlaylistSyncResult.Applied(3, 0, 0), repository.sync())
        val enfants = PlaylistStorage.loadPlaylists(context).single { it.name == "Enfants" }
        // The PIN set on the site for Enfants verifies against the synced local copy.
        assertTrue(PlaylistRemotePinVerifier.verify(enfants, "4821"))

        site("POST", "playlists", """{"appToken":"$appToken","name":"Cuisine","type":"xtream","server":"http://kitchen.example:8080","username":"cuisine","password":"pw"}""")
        // Only the new site playlist is applied. A third sync with nothing changed reports
        // NoChanges rather than Applied(0, 0, 0).
        assertEquals(DevicePlaylistSyncResult.Applied(1, 0, 0), repository.sync())
        val playlists = PlaylistStorage.loadPlaylists(context)
        assertEquals(sitePlaylistId("Cuisine"), playlists.single { it.name == "Cuisine" }.remoteId)
        assertEquals(DevicePlaylistSyncResult.NoChanges, repository.sync())

        // Reporting the first local playlist as active makes the site's runtime status point at
        // its remote id.
        assertEquals(DevicePlaylistRuntimeReportResult.Reported, repository.reportRuntimeStatus(playlists[0], playlists))
        assertEquals(playlists[0].remoteId, siteState().getAsJsonObject("runtimeStatus").get("activePlaylistId").asString)
    }

    @Test
    fun upsertReachesTheSiteAndAProtectedPlaylistGoesOnlyWithItsPin() = runBlocking {
        val repository = DevicePlaylistSyncRepository(context)
        repository.sync()
        val bureau = Playlist("Bureau", "http://office.example:8080", "bureau", "pw", "xtream")
        PlaylistStorage.upsertPlaylist(context, bureau)
        // An unbound local playlist is created on the site and comes back with the site's id. The
        // result list holds the three synced playlists plus Bureau.
        val added = repository.upsert(bureau, null, null) as DevicePlaylistMutationResult.Applied
        assertEquals(sitePlaylistId("Bureau"), added.changedPlaylist!!.remoteId)
        assertEquals(4, added.playlists.size)
        // Passing the earlier version as the second argument updates the same site record, so its
        // id is unchanged under the new name.
        repository.upsert(added.changedPlaylist!!.copy(name = "Bureau 2"), added.changedPlaylist, null)
        assertEquals(added.changedPlaylist!!.remoteId, sitePlaylistId("Bureau 2"))

        val enfants = added.playlists.single { it.name == "Enfants" }
        // A wrong PIN fails with this message and leaves the local playlist in place. The right
        // PIN removes it both locally and on the site.
        assertEquals(DevicePlaylistMutationResult.Failed("Code PIN incorrect."), repository.delete(enfants, "1111"))
        assertTrue(PlaylistStorage.loadPlaylists(context).any { it.name == "Enfants" })
        val deleted = repository.delete(enfants, "4821") as DevicePlaylistMutationResult.Applied
        assertFalse(deleted.playlists.any { it.name == "Enfants" })
        assertFalse(siteState().getAsJsonArray("playlists").any { it.asJsonObject.get("name").asString == "Enfants" })
    }

    @Test
    fun categoriesHiddenOnTheDeviceReachTheSiteWithTheCatalog() = runBlocking {
        val repository = DevicePlaylistSyncRepository(context)
        repository.sync()
        val salon = PlaylistStorage.loadPlaylists(context).single { it.name == "Salon" }
        // An in-memory Room database, so the catalog starts empty and is discarded by close.
        val database = Room.inMemoryDatabaseBuilder(context, DomPlayerRoomDatabase::class.java).build()
        val catalog = DomCatalogRepository(database.catalogDao())
        // Two live categories with item counts 4 and 9; the next line hides category 2 for this
        // playlist on the device.
        catalog.saveCategories(domCacheKey(salon), "live", listOf(XtreamCategory("1", "Infos"), XtreamCategory("2", "Sport")), mapOf("1" to 4, "2" to 9))
        DomCategoryVisibilityStorage.save(context, salon, DomCategoryVisibilitySection.LIVE, setOf("2"))

        // The upload carries the hidden ids and each category's name and item count, and
        // afterwards the section is no longer dirty.
        repository.syncCategoryCustomizations(catalog, listOf(salon))
        val live = siteState().getAsJsonArray("playlists").map { it.asJsonObject }.first { it.get("id").asString == salon.remoteId }
            .getAsJsonObject("categoryCustomizations").getAsJsonObject("live")
        assertEquals("[\"2\"]", live.get("hiddenCategoryIds").toString())
        assertEquals(listOf("Infos" to 4, "Sport" to 9), live.getAsJsonArray("categories").map { it.asJsonObject.let { c -> c.get("name").asString to c.get("itemCount").asInt } })
        assertFalse(DomCategoryVisibilityStorage.isDirty(context, salon, DomCategoryVisibilitySection.LIVE))
        database.close()
    }
}
