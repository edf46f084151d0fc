/*
 * Turns ExoPlayer callbacks into Compose state: the buffering and playing flags, an error message,
 * two retry counters, and the ICY stream title and bitrate. Each playback error raises the retry
 * counters until a limit is reached, and after that an error message is shown. Reaching READY
 * clears the message and resets the attempt count.
 */
package radioplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.icy.IcyHeaders
import androidx.media3.extractor.metadata.icy.IcyInfo

class RadioPlayerListener(
    private val isBuffering: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val retryAttempt: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val retryVersion: MutableIntState,
    private val nowPlaying: MutableState<String?>,
    private val streamBitrate: MutableState<String?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Buffering is true only in STATE_BUFFERING, so IDLE, READY and ENDED all clear it.
        val buffering = playbackState == Player.STATE_BUFFERING
        isBuffering.value = buffering
        if (playbackState == Player.STATE_READY) {
            errorMessage.value = null
            retryAttempt.value = 0
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlayerError(error: PlaybackException) {
        // This allows four retries. Errors seen while retryAttempt is 0 to 3 raise both counters.
        // The fifth error in a row, with retryAttempt at 4, sets the message and clears buffering.
        // Only a READY state resets the count.
        if (retryAttempt.value < 4) {
            retryAttempt.intValue++
            retryVersion.intValue++
        } else {
            errorMessage.value = "Station indisponible"
            isBuffering.value = false
        }
    }

    // Lit les méta-données ICY du flux (titre en cours, débit).
    override fun onMetadata(metadata: Metadata) {
        for (i in 0 until metadata.length()) {
            val entry = metadata[i]
            when {
                entry is IcyInfo -> {
                    val title = entry.title?.trim()
                    // A blank or missing title keeps the previous title shown.
                    if (!title.isNullOrBlank()) {
                        nowPlaying.value = title
                    }
                }

                entry is IcyHeaders -> {
                    // Extrait le débit en kbps si disponible
                    val bitrateValue = entry.bitrate
                    // The bitrate is in bits per second, and integer division truncates it: 128000
                    // gives "128 kbps" and 1500 gives "1 kbps". Zero or unset values are skipped.
                    if (bitrateValue > 0) {
                        streamBitrate.value = "${bitrateValue / 1000} kbps"
                    }
                }
            }
        }
    }
}
