/*
 * Checks two pure policies with no Android or network involved. The first decides which site
 * PIN-reset requests the device shows. The second is how DevicePlaylistMergePolicy.merge folds the
 * site's playlist records into the local list, using the stored remote bindings to tell
 * taken-over, vanished and unrelated playlists apart.
 */
package com.miberix.miberix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DevicePlaylistPoliciesTest {
    @Test
    fun onlyPendingSiteRequestsForSitePlaylistsAreShown() {
        val request = PlaylistPinResetRequest(id = "ppr_1", playlistId = "dpl_1", playlistName = "Enfants", status = "PENDING")
        assertTrue(PlaylistPinResetPolicy.shouldDisplay(request))
        // Only the id shapes of the first request pass. Another request id prefix, another
        // playlist id prefix, a lowercase non-pending status or a null request are each rejected.
        assertFalse(PlaylistPinResetPolicy.shouldDisplay(request.copy(id = "req_1")))
        assertFalse(PlaylistPinResetPolicy.shouldDisplay(request.copy(playlistId = "pl_1")))
        assertFalse(PlaylistPinResetPolicy.shouldDisplay(request.copy(status = "confirmed")))
        assertFalse(PlaylistPinResetPolicy.shouldDisplay(null))
    }

    @Test
    fun mergeTakesOverTheSameAccountDropsVanishedOnesAndKeepsUnrelated() {
        // This server differs from dpl_1's only by case and a trailing slash, and its username
        // only by case, yet the merge takes it over as that record.
        val sameAccount = Playlist("Mon salon", "HTTP://IPTV-provider.example:8080/", "Salon", "old", "xtream")
        val vanished = Playlist("Ancienne", "http://old.example", "u", "p", "xtream", remoteId = "dpl_gone")
        val unrelated = Playlist("Perso", "http://mine.example", "me", "pw", "xtream")
        val remote = listOf(
            DevicePlaylistRecord("dpl_1", "Salon", "xtream", "http://iptv-provider.example:8080", "salon", "salon-pass"),
            DevicePlaylistRecord("dpl_2", "Cachée", "xtream", "http://hidden.example", "h", "h", enabled = false),
            DevicePlaylistRecord("dpl_3", "Radios", "m3u", m3uUrl = "http://lists.example.org/radios.m3u"),
        )
        val result = DevicePlaylistMergePolicy.merge(
            listOf(sameAccount, vanished, unrelated),
            listOf(RemotePlaylistBinding("dpl_gone", "fingerprint")),
            remote,
        )

        // dpl_2 is disabled, so it never arrives. Ancienne goes because its binding names a record
        // the site no longer sends. Perso has no binding and stays, unbound.
        assertEquals(listOf("Salon", "Perso", "Radios"), result.playlists.map { it.name })
        assertEquals(listOf("dpl_1", null, "dpl_3"), result.playlists.map { it.remoteId })
        assertEquals("salon-pass", result.playlists[0].password)
        // One added (Radios), one updated (Salon), one removed (Ancienne). The new bindings list
        // only the records now linked.
        assertEquals(Triple(1, 1, 1), Triple(result.added, result.updated, result.removed))
        assertEquals(listOf("dpl_1", "dpl_3"), result.bindings.map { it.remoteId })
    }
}
