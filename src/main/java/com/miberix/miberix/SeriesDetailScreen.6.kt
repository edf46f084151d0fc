package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Static local: when a provided scale changes, the whole subtree recomposes. Without a provider,
 * the scale is 1.
 */
private val LocalSeriesDetailUiScale: ProvidableCompositionLocal<Float> =
    staticCompositionLocalOf { defaultSeriesDetailUiScale() }

private fun defaultSeriesDetailUiScale(): Float = 1f

/**
 * For example, scale 1.5 and value 20 give 30.dp.
 */
internal fun scaleDp(scale: Float, value: Float) = (value * scale).dp

// Focusable only while neither flag is set; focus may only leave downwards.
private fun seriesDetailFocusProperties(
    disabled: Boolean,
    covered: Boolean,
    contentFocusRequester: FocusRequester,
): FocusProperties.() -> Unit = {
    this.canFocus = !disabled && !covered
    left = FocusRequester.Cancel
    right = FocusRequester.Cancel
    up = FocusRequester.Cancel
    down = contentFocusRequester
}

@Composable
private fun SeriesPoster(
    series: XtreamSeries,
    imageUrl: String,
    width: Dp,
    height: Dp,
    gold: Color,
    goldLight: Color,
) {
    val uiScale = LocalSeriesDetailUiScale.current
    // Keyed on uiScale so the lambda is rebuilt only when the scale changes.
    val s = remember(uiScale) { { value: Float -> scaleDp(uiScale, value) } }
    val cornerRadius = s(20f)
    // One shape is shared by shadow, border, background and clip so their corners line up.
    val borderShape = RoundedCornerShape(cornerRadius)

    // Order matters: the shadow comes first with clip = false so it spreads past the bounds, and
    // the final clip trims only the image and overlay to the rounded shape.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .shadow(
                elevation = s(24f),
                shape = borderShape,
                clip = false,
                spotColor = gold.copy(alpha = 0.25f),
            )
            .border(
                width = s(1.5f),
                brush = Brush.verticalGradient(
                    listOf(goldLight.copy(alpha = 0.85f), Color.White.copy(alpha = 0.1f)),
                ),
                shape = borderShape,
            )
            .background(Color(0xFF08080A), borderShape)
            .clip(borderShape),
        contentAlignment = Alignment.TopStart,
    ) {
        val context = LocalContext.current
        // Fit letterboxes the poster without cropping, so the dark background fills any leftover
        // area.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(false)
                .build(),
            contentDescription = series.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // Declared after the image so it draws on top, brightening the top slightly and darkening
        // toward the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.05f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.4f),
                        ),
                    ),
                ),
        )
    }
}
