/*
 * Renders one cell of a lazy series grid as a poster card with a title strip. The list, focus
 * index, request counter and grid-focus flag are shared state passed in from outside, and the cell
 * reads and writes them in place rather than keeping copies. A cell counts as focused only when
 * the grid has focus and the shared index equals its own index. That flag drives the border, the
 * title colours, the font weight and the scrolling title. A click or long click first writes the
 * index and bumps the counter, then calls the selection callback, then the matching click
 * callback.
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
 * Holds the shared grid state and callbacks; one instance can serve every cell, because each call
 * of invoke reads its own entry by index.
 */
class SeriesGridPanelItemContent(
    private val items: List<XtreamSeries>,
    private val logicalFocusIndex: MutableIntState,
    private val onSeriesSelected: (XtreamSeries) -> Unit,
    private val navigationRequestVersion: MutableIntState,
    private val onSeriesLongClick: (XtreamSeries) -> Unit,
    private val onSeriesClick: (XtreamSeries) -> Unit,
    private val gridHasFocus: MutableState<Boolean>,
    private val playlistCacheKey: String
) {

    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        val series = items[index]
        // Both conditions must hold: with index 3 equal to the shared index 3 but grid focus
        // false, the cell draws as unfocused.
        val isFocused = gridHasFocus.value &&
                index == logicalFocusIndex.intValue
        // Fades over 200 ms between transparent and green at 75% alpha, rather than switching at
        // once.
        val focusBorderColor by animateColorAsState(
            targetValue = if (isFocused) Color(0xFF5FCB8E).copy(alpha = 0.75f) else Color.Transparent,
            animationSpec = tween(durationMillis = 200),
            label = "seriesPosterBorder"
        )
        val focusableModifier = Modifier.fillMaxWidth().focusProperties {
            canFocus = true
        }
        // Both handlers run the same three steps before their own callback, so selection always
        // comes before click or long-click handling. The counter is incremented even when the
        // index is already this cell's, so a repeated click on the same cell still changes that
        // state.
        val posterClickableModifier = focusableModifier.combinedClickable(
            onLongClick = {
                logicalFocusIndex.intValue = index
                navigationRequestVersion.intValue++
                onSeriesSelected(series)
                onSeriesLongClick(series)
            },
            onClick = {
                logicalFocusIndex.intValue = index
                navigationRequestVersion.intValue++
                onSeriesSelected(series)
                onSeriesClick(series)
            }
        )
        val horizontalAlignment = Alignment.CenterHorizontally
        Column(
            modifier = posterClickableModifier,
            horizontalAlignment = horizontalAlignment
        ) {
            // Only the top corners are rounded so the poster joins the title strip below, which
            // rounds only its bottom corners. With an aspect ratio of 0.79, a 100 dp wide cell
            // gives a poster about 126.6 dp tall. The border is 0 dp wide unless the cell is
            // focused.
            val posterModifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.79f)
                .clip(
                    RoundedCornerShape(
                        topStart = 8.dp,
                        topEnd = 8.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 0.dp
                    )
                )
                .background(Color(0xFF151A22))
                .border(
                    width = if (isFocused) 2.dp else 0.dp,
                    color = focusBorderColor,
                    shape = RoundedCornerShape(
                        topStart = 8.dp,
                        topEnd = 8.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 0.dp
                    )
                )
            // The gradient box has an aspect ratio of 2, so its height is half the width. That
            // covers about 39.5% of the poster's height (0.5 × 0.79), fading from clear to 80%
            // black behind the lower part of the artwork.
            Box(modifier = posterModifier) {
                DomSeriesCachedArtwork(
                    playlistCacheKey,
                    series,
                    series.name,
                    Modifier.fillMaxSize(),
                    ContentScale.Crop
                )
                // Dark gradient over the lower part of the poster
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(2.0f)
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color(0xCC000000))
                            )
                        )
                )
            }
            val name = series.name
            // When focused, the title clips and scrolls instead of ending in an ellipsis. It
            // scrolls for Int.MAX_VALUE iterations at 24 dp per second, with a gap of 24% of the
            // strip width between repeats. The strip is 18 dp tall and holds a single line.
            Text(
                text = name,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 0.dp,
                            topEnd = 0.dp,
                            bottomEnd = 8.dp,
                            bottomStart = 8.dp
                        )
                    )
                    .background(
                        if (isFocused) Color(0xFF5FCB8E).copy(alpha = 0.16f) else Color(0x88313642)
                    )
                    .padding(horizontal = 5.dp, vertical = 0.dp)
                    .then(
                        if (isFocused) Modifier.basicMarquee(
                            Int.MAX_VALUE,
                            MarqueeAnimationMode.Immediately,
                            1200,
                            450,
                            MarqueeSpacing.fractionOfContainer(0.24f),
                            24.dp
                        ) else Modifier
                    ),
                color = if (isFocused) Color.White else Color(0xFFE2E0E6),
                fontSize = 9.sp,
                fontWeight = if (isFocused) FontWeight.SemiBold else FontWeight.Medium,
                textAlign = TextAlign.Start,
                lineHeight = 10.sp,
                overflow = if (isFocused) TextOverflow.Clip else TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
