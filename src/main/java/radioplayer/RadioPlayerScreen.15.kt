package radioplayer

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import com.miberix.miberix.Playlist
import com.miberix.miberix.XtreamRadio
import com.miberix.miberix.formatDomCurrentTime
import com.miberix.miberix.forXtreamApiRequest
import com.miberix.miberix.xtreamMediaStreamUrl
import kotlinx.coroutines.delay
import java.util.Locale

// Clock text that refreshes every 30 seconds while the composable is active.
@Composable
private fun rememberClockText(context: Context): String {
    var timeText by remember(context) { mutableStateOf(formatDomCurrentTime(context)) }
    LaunchedEffect(context) {
        while (true) {
            timeText = formatDomCurrentTime(context)
            delay(30000L)
        }
    }
    return timeText
}

private fun Key.isActivationKey(): Boolean =
    this == Key.DirectionCenter ||
        this == Key.Enter ||
        this == Key.NumPadEnter ||
        this == Key.Spacebar

// Two letters for a single word, otherwise the first letter of each of the first two words.
private fun String.toInitials(): String {
    val parts = trim().split(" ").filter { it.isNotBlank() }
    if (parts.isEmpty()) return ""
    if (parts.size == 1) return parts.first().take(2).uppercase(Locale.getDefault())
    return (parts[0].take(1) + parts[1].take(1)).uppercase(Locale.getDefault())
}

// Prefers the explicit stream URL, then the direct source, and finally builds an Xtream live URL.
private fun XtreamRadio.resolveStreamUrl(playlist: Playlist): String {
    val streamUrl = stream_url.trim()
    if (streamUrl.isNotEmpty() && !streamUrl.equals("null", true)) return streamUrl
    val direct = directSource?.trim()
    if (!direct.isNullOrEmpty() && !direct.equals("null", true)) return direct
    val extension = containerExtension?.trim()?.trimStart(*charArrayOf())
        ?.let { ext -> ext.takeIf { it.isNotEmpty() && !it.equals("null", true) } ?: "" }
        ?: ""
    val requestPlaylist = forXtreamApiRequest(playlist)
    if (requestPlaylist.server.trim().trimEnd(*charArrayOf()).isEmpty() || stream_id <= 0) return ""
    return xtreamMediaStreamUrl(requestPlaylist, "live", stream_id.toString(), extension)
}

private fun String?.toUsableLogoUrl(): String? {
    val value = this?.trim() ?: ""
    if (value.isNotEmpty() &&
        !value.equals("null", true) &&
        !value.equals("none", true) &&
        !value.equals("", true) &&
        value != "0"
    ) return value
    return null
}
