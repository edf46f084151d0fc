/*
 * Draws one radio station tile for a lazy grid: a poster area with a fallback logo, the station
 * logo loaded asynchronously on top, and a footer with the station name. Whether the tile looks
 * focused comes from two shared states owned by the grid, its focus flag and its logical focus
 * index, because the tile itself is never focusable. A click on a tile that is not the logical
 * focus first moves the selection there, then bumps the shared navigation version counter, then
 * calls the click callback. The logo URL and image request are memoized, so they are not rebuilt
 * when only the focus state changes.
 */
package com.miberix.miberix

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

/**
 * The caller must pass an index within the bounds of items, because the tile reads items[index]
 * directly and an out-of-range index throws.
 */
@Composable
fun LazyGridItemScope.RadioGridItem(
    index: Int,
    items: List<XtreamRadio>,
    logicalFocusIndex: MutableIntState,
    onRadioSelected: (Int) -> Unit,
    navigationRequestVersion: MutableIntState,
    onRadioClick: (XtreamRadio) -> Unit,
    gridHasFocus: MutableState<Boolean>
) {
    val item = items[index]
    // Both conditions must hold: with logicalFocusIndex at 3 and the grid focused, only tile 3 is
    // highlighted, and when the grid loses focus no tile is highlighted even though the index is
    // kept.
    val isFocused = gridHasFocus.value && index == logicalFocusIndex.value

    // Keyed on stream_icon, so the URL conversion runs again only when the icon field changes, not
    // on every recomposition caused by focus moving.
    val logoUrl = remember(item.stream_icon) {
        item.stream_icon.toUsableRadioLogoUrl()
    }
    // The application context stays the same across activity recreation, so using it as a key does
    // not rebuild the remembered request for that reason; the request may be null, which the
    // poster checks before loading.
    val context = LocalContext.current.applicationContext
    val imageRequest = remember(context, logoUrl) {
        domCachedImageRequest(context, logoUrl)
    }

    // One accent colour is used at two strengths: alpha 0.75 for the poster border and alpha 0.16
    // for the focused footer background.
    val domAccent = Color(0xFF5FCB8E)
    // The colour fades over 200 ms, but the border width switches between 0 and 2 dp at once. So
    // the fade is visible when focus arrives, while on focus loss the border disappears
    // immediately.
    val posterBorderColor by animateColorAsState(
        targetValue = if (isFocused) domAccent.copy(alpha = 0.75f) else Color.Transparent,
        animationSpec = tween(200),
        label = "radioPosterBorder"
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Focus is tracked logically by the grid, not by the items
            .focusProperties { canFocus = false }
            .clickable {
                // A click on a tile other than the logical focus selects it and increments the
                // version counter before starting playback, so each such click yields a new
                // counter value even when the same index is chosen again.
                if (logicalFocusIndex.value != index) {
                    onRadioSelected(index)
                    navigationRequestVersion.intValue += 1
                    onRadioClick(item)
                } else {
                    // An already-focused tile skips both selection and the counter bump and only
                    // runs the click callback.
                    onRadioClick(item)
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Poster image
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.79f)
                .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                .background(Color(0xFF151A22))
                .border(
                    width = if (isFocused) 2.dp else 0.dp,
                    color = posterBorderColor,
                    shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
                )
        ) {
            // Logo fallback
            RadioLogoFallback()

            // Real logo
            if (imageRequest != null) {
                // The logo is drawn after the fallback inside the Box, so it covers the fallback;
                // while it paints nothing, such as during loading, the fallback underneath stays
                // visible.
                AsyncImage(
                    model = imageRequest,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize().padding(10.dp),
                    contentScale = ContentScale.Fit
                )
            }

            // Gradient overlay at bottom
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f)
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
            )

            // Rating badge
            val rating = ""
            if (rating.isNotBlank()) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = "Rating",
                        tint = Color(0xFFFFD36B),
                        modifier = Modifier.size(10.dp)
                    )
                    Text(
                        rating.take(4),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Footer with the station name
        Text(
            text = item.name,
            modifier = Modifier
                .fillMaxWidth()
                .height(18.dp)
                .clip(RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                .background(if (isFocused) domAccent.copy(alpha = 0.16f) else Color(0x88313642))
                .padding(horizontal = 5.dp)
                .then(
                    if (isFocused) {
                            // The Immediately mode is needed because the tile sets canFocus to
                            // false, so a focus-driven marquee would never start. The focused
                            // state also switches overflow to Clip, since an ellipsis would cut
                            // the text before it scrolls. With Int.MAX_VALUE iterations the name
                            // keeps scrolling for as long as the tile stays focused.
                            Modifier.basicMarquee(
                                iterations = Int.MAX_VALUE,
                                animationMode = MarqueeAnimationMode.Immediately,
                                repeatDelayMillis = 1200,
                                initialDelayMillis = 450,
                                spacing = MarqueeSpacing.fractionOfContainer(0.24f),
                                velocity = 24.dp
                            )
                    } else Modifier
                ),
            color = if (isFocused) Color.White else Color(0xFFE2E0E6),
            fontSize = 9.sp,
            fontWeight = if (isFocused) FontWeight.SemiBold else FontWeight.Medium,
            textAlign = TextAlign.Start,
            lineHeight = 10.sp,
            maxLines = 1,
            overflow = if (isFocused) TextOverflow.Clip else TextOverflow.Ellipsis
        )
    }
}
