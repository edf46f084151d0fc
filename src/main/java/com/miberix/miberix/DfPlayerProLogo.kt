/*
 * Draws the bundled logo drawable as a Compose image, passing the caller's description, modifier
 * and scaling through unchanged.
 */
package com.miberix.miberix

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource

@Composable
fun DfPlayerProLogo(
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    // High filter quality keeps the raster logo smooth when contentScale resizes it.
    Image(
        bitmap = ImageBitmap.imageResource(R.drawable.df_player_pro_logo),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        filterQuality = FilterQuality.High
    )
}
