package com.miberix.miberix

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The catalog sync against the IPTV stand-in: playlists are synced into Room by the
 * background-sync entry points and read back through the repositories.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = "http://127.0.0.1:" + StandIns.start("IptvStandIn.java", "--port", "0")
    /**
     * The repository reads the same Room database that the sync writes.
     */
    private val catalog = DomCatalogRepository(DomDatabaseProvider.get(context).catalogDao())

    @Test
    fun xtreamPlaylistFillsEverySection() = runBlocking {
        val playlist = Playlist("Demo", server, "demo", "demo", "xtream")
        assertTrue(DomPremiumBackgroundSync.refreshPlaylistNow(context, playlist).isSuccess)
        // The cache key selects this playlist's rows in every query below.
        val key = domCacheKey(playlist)
        assertEquals(
            setOf("Info 24", "World News HD", "Sport Arena", "Racing Live", "Cartoon Time", "Night Channel"),
            catalog.getItemsBySection(key, "live").map { it.title }.toSet()
        )
        assertEquals(5, catalog.getSectionTotal(key, "movies"))
        // The category counts add up to the movie total checked above: 3 + 2 = 5.
        assertEquals(setOf("Comedy" to 3, "Classics" to 2), catalog.getCategories(key, "movies").map { it.categoryName to it.itemCount }.toSet())
        assertEquals(setOf("The Twilight Zone", "Alfred Hitchcock Presents"), catalog.getItemsBySection(key, "series").map { it.title }.toSet())
        val radios = RadiosRepository().readRoomSnapshot(playlist, catalog)
        assertEquals(3, radios.allRadios.size)
        assertEquals("success", catalog.getSyncState(key, "radios")?.status)
    }

    @Test
    fun m3uPlaylistFillsLiveFromItsCategories() = runBlocking {
        val playlist = Playlist("M3U", "$server/playlist.m3u.gz", "", "", "m3u")
        assertTrue(DomPremiumBackgroundSync.refreshPlaylistNow(context, playlist).isSuccess)
        val key = domCacheKey(playlist)
        val channels = catalog.getItemsBySection(key, "live")
        // An M3U entry keeps its stream URL as given, here ending in the Xtream-style live path.
        assertTrue(channels.any { it.title == "Info 24" && it.streamUrl.endsWith("/live/demo/demo/1001.ts") })
        val news = catalog.getCategories(key, "live").single { it.categoryName == "News" }
        assertEquals(setOf("Info 24", "World News HD"), catalog.getItemsByCategory(key, "live", news.categoryId).map { it.title }.toSet())
    }

    @Test
    fun accountAndPlaylistErrorsAreReportedAndRecorded() = runBlocking {
        // Three account outcomes: unknown credentials, an expired account and a server answering
        // 500, which is treated as retryable.
        assertEquals(PlaylistValidationAttempt.INVALID_CREDENTIALS, XtreamApi.validateAccountOnce(Playlist("x", server, "nobody", "nope", "xtream")))
        assertEquals(PlaylistValidationAttempt.EXPIRED_SUBSCRIPTION, XtreamApi.validateAccountOnce(Playlist("x", server, "expired", "expired", "xtream")))
        assertEquals(PlaylistValidationAttempt.RETRYABLE_FAILURE, XtreamApi.validateAccountOnce(Playlist("x", "$server/status/500", "demo", "demo", "xtream")))
        // A malformed M3U is refused when it is added, and yields no channel.
        val broken = Playlist("broken", "$server/broken.m3u", "", "", "m3u")
        assertEquals(PlaylistValidationResult.INVALID_CONTENT, validateM3uPlaylistForAddition(broken))
        // The parser returns zero channels for the malformed file.
        assertEquals(0, M3uParser.parse(broken.server).channels.size)

        // Both failures leave the live sync state at "error" with no live row stored.
        for (playlist in listOf(
            Playlist("bad", server, "nobody", "nope", "xtream"),
            Playlist("down", "$server/status/500", "demo", "demo", "xtream"),
        )) {
            assertTrue(playlist.name, DomPremiumBackgroundSync.refreshPlaylistNow(context, playlist).isFailure)
            assertEquals(playlist.name, "error", catalog.getSyncState(domCacheKey(playlist), "live")?.status)
            assertEquals(playlist.name, 0, catalog.getActualItemCountBySection(domCacheKey(playlist), "live"))
        }
    }

    @Test
    fun sectionIsPreparedOnFirstOpenThenRefreshed() = runBlocking {
        val playlist = Playlist("Prep", server, "demo", "demo", "xtream")
        val key = domCacheKey(playlist)
        val request = DomSectionPreparationRequest(1L, playlist, "series", "series", "series", 0L)
        // Before preparation, the snapshot for the series section is not ready.
        assertTrue(!RoomSnapshotBuilder(catalog, key, request, context).build().isReady)

        val labels = mutableListOf<String>()
        assertTrue(DomPremiumBackgroundSync.prepareSectionNow(context, playlist, "series", onXtreamProgress = { labels += it.statusLabel }).isSuccess)
        // The last progress label is the final one, reporting the series as ready.
        assertEquals("Séries prêtes", labels.last())
        val snapshot = RoomSnapshotBuilder(catalog, key, request, context).build()
        assertTrue(snapshot.isReady)
        assertEquals(setOf("The Twilight Zone", "Alfred Hitchcock Presents"), snapshot.series.map { it.name }.toSet())
        // Only the requested section was fetched, so movies stay empty.
        assertEquals(0, catalog.getActualItemCountBySection(key, "movies"))

        // A refresh of the prepared section compares with Room instead of replacing it.
        labels.clear()
        assertTrue(DomPremiumBackgroundSync.refreshSectionNow(context, playlist, "series", onXtreamProgress = { labels += it.statusLabel }).isSuccess)
        // The refresh reports a difference against Room; "+0" shows nothing new was added.
        assertTrue(labels.last(), labels.last().startsWith("Séries à jour (+0"))
        assertEquals(2, catalog.getSectionTotal(key, "series"))
    }

    @Test
    fun automaticSyncFillsRoomAndPlaylistDeletionClearsIt() = runBlocking {
        val playlist = Playlist("Auto", "$server/get.php?username=demo&password=demo&type=m3u_plus", "", "", "m3u")
        val key = domCacheKey(playlist)
        // startM3uSync runs in the background, so the test waits for the live sync state to become
        // "success".
        DomPremiumBackgroundSync.startM3uSync(context, playlist)
        awaitCondition { catalog.getSyncState(key, "live")?.status == "success" }
        assertEquals(6, catalog.getActualItemCountBySection(key, "live"))

        DomPremiumBackgroundSync.deletePlaylistCache(context, playlist)
        // The deletion is also asynchronous; both items and categories must be gone.
        awaitCondition { catalog.getActualItemCountBySection(key, "live") == 0 && catalog.getCategories(key, "live").isEmpty() }
        // Once the deletion is over the playlist can be synced again.
        awaitCondition { DomPremiumBackgroundSync.refreshPlaylistNow(context, playlist).isSuccess }
    }

    /**
     * Polls every 50 ms and fails through check after 10 s.
     */
    private suspend fun awaitCondition(condition: suspend () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            kotlinx.coroutines.delay(50)
        }
    }
}
