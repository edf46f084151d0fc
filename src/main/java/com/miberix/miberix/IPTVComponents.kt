/*
 * Renders one channel row for a list, with a logo box, the channel name and, when present, the
 * current programme title. The row tracks its own focus, which drives a scale animation. Focus and
 * the caller's isSelected flag together pick the background, border and name colour, and focus
 * wins over selection. A tap calls onChannelClick, and the caller must pass the new isSelected
 * back for the row to restyle.
 */
package com.miberix.miberix

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.miberix.miberix.ui.theme.white

@Composable
fun IPTVChannelItem(
    channelName: String,
    logoUrl: String?,
    currentProgram: String?,
    isSelected: Boolean,
    onChannelClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This state is local to the row and is set only by the onFocusChanged callback below, so
    // callers cannot read or force focus styling.
    var isFocused by remember { mutableStateOf(false) }
    val selectedAccent = Color(0xFF00E5FF)
    val context = LocalContext.current
    val appContext = context.applicationContext

    // The request is keyed on logoUrl and the application context, so recomposition reuses it and
    // only a new URL rebuilds it.
    val imageRequest = remember(logoUrl, appContext) {
        domCachedImageRequest(appContext, logoUrl)
    }

    // On focus, a 72.dp row draws about 74.9.dp tall. Scale leaves the measured size unchanged, so
    // neighbouring rows do not shift and the focused row slightly overlaps them.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.04f else 1f,
        label = "channelScale"
    )

    // Modifier order matters here. Scale precedes background and border so the whole card grows,
    // onFocusChanged precedes focusable so it sees that node's focus, clip keeps the click ripple
    // inside the rounded corners, and padding comes last so the padded area stays clickable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(72.dp)
            .scale(scale)
            .onFocusChanged { isFocused = it.isFocused }
            .background(
                color = when {
                    // Focus is tested first, so a row that is both focused and selected gets the
                    // focused tint.
                    isFocused -> selectedAccent.copy(alpha = 0.15f)
                    isSelected -> Color(0xFF151B33)
                    else -> Color.Transparent
                },
                shape = RoundedCornerShape(12.dp)
            )
            .border(
                width = when {
                    // A row that is neither focused nor selected gets a 0.dp, transparent border,
                    // so no border is visible.
                    isFocused -> 2.dp
                    isSelected -> 1.dp
                    else -> 0.dp
                },
                color = when {
                    isFocused -> selectedAccent
                    isSelected -> selectedAccent.copy(alpha = 0.4f)
                    else -> Color.Transparent
                },
                shape = RoundedCornerShape(12.dp)
            )
            .clip(RoundedCornerShape(12.dp))
            .clickable { onChannelClick() }
            .focusable()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Channel Logo
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(
                    color = Color.White.copy(alpha = 0.05f),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(4.dp),
            contentAlignment = Alignment.Center
        ) {
            // A null request composes no image, leaving only the faint square.
            imageRequest?.let { request ->
                AsyncImage(
                    model = request,
                    contentDescription = channelName,
                    modifier = Modifier
                        .fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // The info column takes weight 1f, so long text ellipsizes instead of widening the row.
        Spacer(modifier = Modifier.width(16.dp))

        // Channel Info
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Channel Name
            Text(
                text = channelName,
                color = if (isFocused || isSelected) {
                    selectedAccent
                } else {
                    white
                },
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Current Program
            if (!currentProgram.isNullOrBlank()) {
                // The spacer and programme line are skipped for null or blank programmes, so
                // single-line rows keep the name centred.
                Spacer(modifier = Modifier.height(4.dp))
                // The null check above smart-casts currentProgram to String.
                Text(
                    text = currentProgram,
                    color = white.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
