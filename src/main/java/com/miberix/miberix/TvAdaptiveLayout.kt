/*
 * Scales Compose content so that a 960×540 dp reference canvas fills the available space.
 * TvAdaptiveLayout measures its constraints, calculateTvAdaptiveDensity turns them into a density,
 * and that density replaces LocalDensity for the content. The font scale is copied from the
 * surrounding density, so the system text-size setting still applies.
 */
package com.miberix.miberix

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlin.math.min

internal const val TV_REFERENCE_WIDTH_DP = 960f
internal const val TV_REFERENCE_HEIGHT_DP = 540f

/**
 * Returns the density at which the reference layout size fills the available space,
 * or 1 when the available size is not positive.
 */
internal fun calculateTvAdaptiveDensity(
    availableWidthPx: Float,
    availableHeightPx: Float
): Float {
    if (availableWidthPx <= 0f || availableHeightPx <= 0f) {
        return 1f
    }

    val widthScale = availableWidthPx / TV_REFERENCE_WIDTH_DP
    val heightScale = availableHeightPx / TV_REFERENCE_HEIGHT_DP
    // min keeps the whole canvas visible: 1920×1200 px gives 2 and 2.22, so the density is 2 and
    // spare height is left over. The 0.01 floor keeps the density positive.
    return min(widthScale, heightScale).coerceAtLeast(0.01f)
}

@Composable
internal fun TvAdaptiveLayout(
    content: @Composable () -> Unit
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // This is read before the provider, so the pixel sizes use the real screen density, not
        // the scaled one.
        val baseDensity = LocalDensity.current
        val adaptiveDensity = calculateTvAdaptiveDensity(
            availableWidthPx = with(baseDensity) { maxWidth.toPx() },
            availableHeightPx = with(baseDensity) { maxHeight.toPx() }
        )
        val scaledDensity = remember(adaptiveDensity, baseDensity.fontScale) {
            Density(
                density = adaptiveDensity,
                fontScale = baseDensity.fontScale
            )
        }

        CompositionLocalProvider(LocalDensity provides scaledDensity) {
            Box(modifier = Modifier.fillMaxSize()) {
                content()
            }
        }
    }
}
