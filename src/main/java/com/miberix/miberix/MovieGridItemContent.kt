/*
 * Draws one movie card in a lazy grid: a poster area with cached artwork and a darkening bottom
 * gradient, and a one-line title strip below it. The card cannot take focus itself. It reads the
 * grid's shared state (gridHasFocus plus logicalFocusIndex) to decide whether to show the
 * highlighted look. A click or long click writes that shared state back, bumps
 * navigationRequestVersion, reports the index through onMovieSelected, and then passes the movie
 * to the matching callback.
 */
package com.miberix.miberix

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the grid's shared state and callbacks so that one instance can be invoked for every grid
 * index.
 */
internal class MovieGridItemContent(
    private val items: List<XtreamMovie>,
    private val logicalFocusIndex: MutableIntState,
    private val onMovieSelected: (Int) -> Unit,
    private val navigationRequestVersion: MutableIntState,
    private val onMovieLongClick: (XtreamMovie) -> Unit,
    private val onMovieClick: (XtreamMovie) -> Unit,
    private val gridHasFocus: MutableState<Boolean>,
    private val playlistCacheKey: String,
) {
    @Composable
    operator fun invoke(scaleBlock: LazyGridItemScope, index: Int) {
        // Indexing throws if index is outside the list, so the grid's item count must equal
        // items.size.
        val item = items[index]
        // A card is highlighted only while the grid holds focus and its index equals the logical
        // focus index. When the grid loses focus, no card is highlighted, but the stored index is
        // kept.
        val isFocusedCard = gridHasFocus.value && index == logicalFocusIndex.intValue
        // Fades between the green border at 75% alpha and transparent over 200 ms each time the
        // focus flag flips.
        val borderColor by animateColorAsState(
            targetValue = if (isFocusedCard) Color(0xFF5FCB8E).copy(alpha = 0.75f) else Color.Transparent,
            animationSpec = tween(200),
            label = "borderAnim",
        )
        // Both handlers move logical focus to this card and increment navigationRequestVersion
        // before the callbacks run. The counter changes even when the card already at that index
        // is clicked, where the index alone would stay the same.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Focus is tracked by the grid itself, not by the individual cards
                .focusProperties { canFocus = false }
                .combinedClickable(
                    onLongClick = {
                        logicalFocusIndex.intValue = index
                        navigationRequestVersion.intValue++
                        onMovieSelected(index)
                        onMovieLongClick(item)
                    },
                    onClick = {
                        logicalFocusIndex.intValue = index
                        navigationRequestVersion.intValue++
                        onMovieSelected(index)
                        onMovieClick(item)
                    },
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The poster box is 0.765 wide per unit of height, so a 100 dp wide card gets a poster
            // about 130.7 dp tall. The border is 0 dp when unfocused and uses the same top-only
            // rounding as the clip.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.765f)
                    .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                    .background(Color(0xFF151A22))
                    .border(
                        width = if (isFocusedCard) 2.dp else 0.dp,
                        color = borderColor,
                        shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp),
                    ),
            ) {
                // Artwork fills the poster box and is cropped to it, looked up under
                // playlistCacheKey.
                DomMovieCachedArtwork(playlistCacheKey, item, item.name, modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop)
                // An aspect ratio of 2 makes the gradient half as tall as it is wide, e.g. 50 dp
                // on a 100 dp card. It shades from transparent to about 80% black along the
                // poster's bottom edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2f)
                        .align(Alignment.BottomCenter)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))),
                )
            }
            // The title strip is fixed at 18 dp with bottom-only rounding to match the poster's
            // top rounding. Unfocused titles are ellipsized, while focused ones are clipped so the
            // marquee can scroll the full text.
            Text(
                text = item.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .clip(RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                    .background(if (isFocusedCard) Color(0xFF5FCB8E).copy(alpha = 0.16f) else Color(0x88313642))
                    .padding(horizontal = 5.dp, vertical = 0.dp)
                    .then(
                        if (isFocusedCard) {
                            // Only the focused card scrolls its title. It repeats without end,
                            // starts 450 ms after focus, moves at 24 dp per second and pauses 1.2
                            // s between loops.
                            Modifier.basicMarquee(
                                iterations = Int.MAX_VALUE,
                                animationMode = MarqueeAnimationMode.Immediately,
                                repeatDelayMillis = 1_200,
                                initialDelayMillis = 450,
                                spacing = MarqueeSpacing.fractionOfContainer(0.24f),
                                velocity = 24.dp,
                            )
                        } else {
                            // A plain Modifier leaves the chain unchanged for unfocused cards.
                            Modifier
                        },
                    ),
                color = if (isFocusedCard) Color.White else Color(0xFFE2E0E6),
                fontSize = 9.sp,
                fontWeight = if (isFocusedCard) FontWeight.SemiBold else FontWeight.Medium,
                lineHeight = 10.sp,
                textAlign = TextAlign.Start,
                overflow = if (isFocusedCard) TextOverflow.Clip else TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }

}
