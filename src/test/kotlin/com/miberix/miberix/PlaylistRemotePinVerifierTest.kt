/*
 * Checks PlaylistRemotePinVerifier against a playlist whose salt and hash are built here the way
 * the site stores them: PBKDF2-HMAC-SHA256 over the PIN with 100 000 iterations and a 32-byte
 * output, with salt and hash both written as unpadded URL-safe Base64.
 */
package com.miberix.miberix

import java.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaylistRemotePinVerifierTest {
    private fun protectedPlaylist(pin: String): Playlist {
        val salt = "salt-from-site".toByteArray()
        val hash = PlaylistRemotePinVerifier.pbkdf2HmacSha256(pin, salt, 100_000, 32)
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return Playlist(
            name = "Home", server = "http://127.0.0.1", username = "u", password = "p", type = "xtream",
            pinProtected = true, pinSalt = b64.encodeToString(salt), pinHash = b64.encodeToString(hash),
            pinIterations = 100_000, remoteId = "dpl_1"
        )
    }

    @Test
    fun verifiesTheSitePinAndRefusesOthers() {
        val playlist = protectedPlaylist("4821")
        assertTrue(PlaylistRemotePinVerifier.verify(playlist, "4821"))
        assertFalse(PlaylistRemotePinVerifier.verify(playlist, "4822"))
        assertFalse(PlaylistRemotePinVerifier.verify(playlist, "48210"))
        // The salt and hash stay the same but the iteration count is halved, so verify has to
        // derive with the stored pinIterations, and the right PIN then no longer matches.
        assertFalse(PlaylistRemotePinVerifier.verify(playlist.copy(pinIterations = 50_000), "4821"))
    }
}
