/*
 * Draws a full-screen backdrop behind detail content, walking through a short list of candidate
 * image URLs when one fails to load. The candidate list and the current index are remembered
 * together: a new pair of URLs rebuilds the list and resets the index to zero, while a load error
 * only moves the index forward. The children are layered from bottom to top: black base, image, a
 * left-to-right darkening gradient, then a top-to-bottom one.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Full-screen artwork behind a detail screen (films and series): the backdrop, else the fallback
 * backdrop once the backdrop is missing or fails to load. A poster used as the backdrop is
 * blurred, since a portrait image stretched to the screen shows its pixels. Dark gradients from
 * the left and from the bottom keep the text drawn over it readable; with no usable image only
 * the black base and the gradients remain.
 */
@Composable
internal fun DetailHeroBackground(
    backdropUrl: String?,
    context: Context,
    posterUrl: String?,
    fallbackBackdropUrl: String?,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // Blank and placeholder values are dropped, and an url given twice is tried once.
    val candidates = remember(backdropUrl, fallbackBackdropUrl) {
        listOfNotNull(backdropUrl.toUsableDomImageUrl(), fallbackBackdropUrl.toUsableDomImageUrl()).distinct()
    }
    // Index of the candidate shown; a load error moves on to the next one.
    var candidateIndex by remember(candidates) { mutableIntStateOf(0) }
    // Once every candidate has failed, the index runs past the end of the list, getOrNull gives
    // null, and the screen keeps its black base.
    val imageUrl = candidates.getOrNull(candidateIndex)
    val request = remember(context, imageUrl) { domCachedImageRequest(context, imageUrl) }
    // Both sides are put through the same URL clean-up before the comparison, so a poster given
    // with surrounding blanks still matches.
    val isPosterImage = imageUrl != null && imageUrl == posterUrl.toUsableDomImageUrl()

    Box(modifier = modifier.background(Color.Black)) {
        // A null request skips the image entirely, but the two gradient layers are still drawn.
        if (request != null) {
            AsyncImage(
                model = request,
                contentDescription = contentDescription,
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (isPosterImage) Modifier.blur(24.dp) else Modifier),
                contentScale = ContentScale.Crop,
                alpha = if (isPosterImage) 0.55f else 0.85f,
                onError = { candidateIndex += 1 },
            )
        }
        // Darkest at the left edge, 0.92 alpha, fading to 0.15 at the right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(Color.Black.copy(alpha = 0.92f), Color.Black.copy(alpha = 0.55f), Color.Black.copy(alpha = 0.15f)),
                    ),
                ),
        )
        // Clear at the top and nearly opaque black, 0.95, at the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.35f), Color.Black.copy(alpha = 0.95f)),
                    ),
                ),
        )
    }
}
