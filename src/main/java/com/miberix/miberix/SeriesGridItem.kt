/*
 * Draws one cell of a lazy series grid: a cropped poster with a dark shade along its bottom, above
 * a one-line title strip. The cell never takes focus. Whether it looks focused is computed from
 * the grid's focus flag and logical index, so the grid alone owns focus and key handling. The
 * poster rounds only its top corners and the strip only its bottom ones, so the two read as one
 * card.
 */
package com.miberix.miberix

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One poster of the series grid. The grid keeps the focus itself and moves a logical index, so a
 * poster is drawn focused when the grid has focus and the index is its own. A tap selects the
 * poster's index (bumping the grid's scroll request) before the click or long-click action.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyGridItemScope.SeriesGridItem(
    index: Int,
    series: XtreamSeries,
    seriesList: List<XtreamSeries>,
    logicalFocusIndex: Int,
    onSeriesSelected: (Int) -> Unit,
    navigationRequestVersion: (Int) -> Unit,
    onSeriesLongClick: (XtreamSeries) -> Unit,
    onSeriesClick: (XtreamSeries) -> Unit,
    isGridFocused: Boolean,
    playlistCacheKey: String
) {
    // Clamping means an out-of-range logical index still lights a poster. With 10 series and an
    // index of 15, the last poster (index 9) shows focus, and with an empty list the upper bound
    // is 0. While the grid itself is unfocused, no poster shows focus.
    val isFocused = isGridFocused && index == logicalFocusIndex.coerceIn(0, (seriesList.size - 1).coerceAtLeast(0))
    // Only the colour eases, over 200 ms. The border width below switches straight between 2 dp
    // and 0 dp.
    val focusBorderColor by animateColorAsState(
        targetValue = if (isFocused) Color(0xFF5FCB8E).copy(alpha = 0.75f) else Color.Transparent,
        animationSpec = tween(durationMillis = 200),
        label = "seriesGridPosterBorder"
    )
    // Only the top corners are rounded here, because the title strip rounds the bottom ones.
    val posterShape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Keys reach the grid, never the poster: the grid moves the logical focus.
            .focusProperties { canFocus = false }
            .combinedClickable(
                onLongClick = {
                    onSeriesSelected(index)
                    navigationRequestVersion(1)
                    onSeriesLongClick(series)
                },
                onClick = {
                    onSeriesSelected(index)
                    navigationRequestVersion(1)
                    onSeriesClick(series)
                }
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // aspectRatio(0.79f) makes the poster taller than wide: a 158 dp wide cell gets a 200 dp
        // tall poster. Clipping before the background and border keeps both inside the rounded top
        // corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.79f)
                .clip(posterShape)
                .background(Color(0xFF151A22))
                .border(width = if (isFocused) 2.dp else 0.dp, color = focusBorderColor, shape = posterShape)
        ) {
            // The artwork fills the whole poster box and is cropped to its shape.
            DomSeriesCachedArtwork(playlistCacheKey, series, series.name, Modifier.fillMaxSize(), ContentScale.Crop)
            // The shade is half as tall as it is wide (79 dp on a 158 dp cell). It is pinned to
            // the bottom and runs from transparent to dark.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2.0f)
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
            )
        }
        // A fixed 18 dp height and a single ellipsized line give every cell the same height
        // whatever the name length, so grid rows stay aligned.
        Text(
            text = series.name,
            modifier = Modifier
                .fillMaxWidth()
                .height(18.dp)
                .clip(RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                .background(if (isFocused) Color(0xFF5FCB8E).copy(alpha = 0.16f) else Color(0x88313642))
                .padding(horizontal = 5.dp),
            color = if (isFocused) Color.White else Color(0xFFE2E0E6),
            fontSize = 9.sp,
            fontWeight = if (isFocused) FontWeight.SemiBold else FontWeight.Medium,
            lineHeight = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
