package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal fun applyFocusProperties(
    cover: Boolean,
    loadingMore: Boolean,
    scrollFocusRequester: FocusRequester,
    focusProperties: FocusProperties
) {
    // Focus is refused while the cover is showing or more items are loading.
    focusProperties.canFocus = !cover && !loadingMore
    // Left, right and up are cancelled so focus cannot leave sideways or upward; only down moves
    // on, to the scroll requester.
    focusProperties.left = FocusRequester.Cancel
    focusProperties.right = FocusRequester.Cancel
    focusProperties.up = FocusRequester.Cancel
    focusProperties.down = scrollFocusRequester
}

internal fun invokeOnMovie(onMovie: (XtreamMovie) -> Unit, movie: XtreamMovie) {
    onMovie(movie)
}

internal fun invokeIfNotNull(url: String?, forward: (String) -> Unit) {
    // A null url is dropped and forward is never called.
    if (url != null) forward(url)
}

/**
 * Defaults to 1f, so sizes are unscaled when no value is provided.
 */
private val LocalMovieDetailUiScale = androidx.compose.runtime.staticCompositionLocalOf {
    1f
}

@Composable
private fun MoviePoster(
    movie: XtreamMovie,
    imageUrl: String,
    width: Dp,
    height: Dp,
    goldAccent: Color,
    goldBright: Color
) {
    val scale = LocalMovieDetailUiScale.current
    // Scales a base size by the detail screen's UI scale
    val s: (Float) -> Dp = remember(scale) { { (scale * it).dp } }

    // With a UI scale of 1.5, s(20f) gives 30.dp corners and s(24f) a 36.dp shadow.
    val shape = RoundedCornerShape(s(20f))

    // Modifier order matters: the shadow is drawn before the clip and with clip = false, so it
    // spreads outside the rounded bounds, while the final clip trims the image and sheen to the
    // corners.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .shadow(
                elevation = s(24f),
                shape = shape,
                clip = false,
                spotColor = goldAccent.copy(alpha = 0.25f)
            )
            .border(
                width = s(1.5f),
                brush = Brush.verticalGradient(
                    listOf(
                        goldBright.copy(alpha = 0.85f),
                        Color.White.copy(alpha = 0.10f)
                    )
                ),
                shape = shape
            )
            .background(Color(0xFF08080A), shape)
            .clip(shape)
    ) {
        val context = androidx.compose.ui.platform.LocalContext.current
        // No crossfade: cover swaps are instant.
        val req = coil.request.ImageRequest.Builder(context)
            .data(imageUrl)
            .crossfade(false)
            .build()

        // Fit keeps the whole poster visible, with the dark background filling any leftover space.
        coil.compose.AsyncImage(
            model = req,
            contentDescription = movie.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit
        )

        // Inner glass sheen
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.05f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.4f)
                        )
                    )
                )
        )
    }
}
