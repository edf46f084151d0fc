/*
 * Supplies two composable lambdas stored as values, so callers can pass them straight into content
 * slots. The first renders only ExitConfirmationHint inside an AnimatedVisibility scope. The
 * second is a lazy-list item that draws a thin divider, then a localized section title and hint
 * from domVodText.
 */
package elvitor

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

/** Animated content showing the exit confirmation hint. */
internal val ExitConfirmationHintContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    ExitConfirmationHint()
}

/** List item with a divider and the sync section header and hint. */
internal val SubtitleSyncHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(top = 8.dp, bottom = 2.dp)
    ) {
        // A full-width 1 dp line at 10% white separates the header from the items above it, and
        // sits inside the column's 8 dp top padding.
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.White.copy(alpha = 0.10f))
        )
        // The 12 dp gap keeps the title clear of the divider.
        Spacer(modifier = Modifier.height(12.dp))
        // The title and the hint below are both 11 sp, so only the gold colour, black weight and
        // extra letter spacing mark the title apart.
        Text(text = domVodText(DomVodTextKey.SYNC_APPEARANCE), color = PlayerGoldBright, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.0.sp)
        // The hint is white at 48% alpha, which dims it beneath the title.
        Text(text = domVodText(DomVodTextKey.SYNC_HINT), color = Color.White.copy(alpha = 0.48f), fontSize = 11.sp)
    }
}
