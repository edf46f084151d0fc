/*
 * Holds ready-made composable lambdas that a player screen can hand to slots whose receiver is an
 * AnimatedVisibilityScope or a LazyItemScope.
 */
package movieplayer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miberix.miberix.DomVodTextKey
import com.miberix.miberix.domVodText
import com.miberix.miberix.ui.theme.PlayerGoldBright

/**
 * The body ignores its receiver; the lambda's type lets ExitConfirmationHint be passed where
 * animated-visibility content is expected.
 */
val ExitConfirmationHintSlot: @Composable AnimatedVisibilityScope.() -> Unit = { ExitConfirmationHint() }

/**
 * Draws a sync-settings section header inside a lazy list: a divider, a gap, a gold heading and a
 * dimmer hint, with both texts looked up through domVodText by key.
 */
val SyncSettingsSlot: @Composable LazyItemScope.() -> Unit = {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp)) {
        // A one-dp strip at 10% white acts as the divider above the heading.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.10f)))
        Spacer(Modifier.height(12.dp))
        Text(
            domVodText(DomVodTextKey.SYNC_APPEARANCE),
            color = PlayerGoldBright,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.0.sp
        )
        Text(
            domVodText(DomVodTextKey.SYNC_HINT),
            color = Color.White.copy(alpha = 0.48f),
            fontSize = 11.sp
        )
    }
}
