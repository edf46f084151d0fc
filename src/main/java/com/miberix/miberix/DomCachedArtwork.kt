package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest

/**
 * Placeholder values sent instead of an image URL count as no image.
 */
internal fun String?.toUsableDomImageUrl(): String? {
    val trimmed = this?.trim().orEmpty()
    if (trimmed.isEmpty() || trimmed.equals("null", ignoreCase = true) || trimmed.equals("none", ignoreCase = true) || trimmed.equals("n/a", ignoreCase = true) || trimmed == "0") return null
    return trimmed
}

/**
 * A request for a provider image kept in the memory and disk caches under its URL, sent with the
 * browser-like headers image hosts expect. Null when the URL is not usable, so callers draw their
 * placeholder instead.
 */
internal fun domCachedImageRequest(context: Context, url: String?): ImageRequest? {
    val usableUrl = url.toUsableDomImageUrl() ?: return null
    return ImageRequest.Builder(context)
        .data(usableUrl)
        .memoryCacheKey(usableUrl)
        .diskCacheKey(usableUrl)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .diskCachePolicy(CachePolicy.ENABLED)
        .setHeader("User-Agent", DOM_IMAGE_USER_AGENT)
        .setHeader("Accept", DOM_IMAGE_ACCEPT)
        .crossfade(false)
        .build()
}

/**
 * Poster or logo drawn from the image cache. onImageError is called when the URL is missing or
 * the image cannot be loaded, so the caller can look for a fallback.
 */
@Composable
internal fun DomCachedArtwork(
    url: String?,
    cacheKey: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    onImageError: () -> Unit = {},
) {
    val context = LocalContext.current.applicationContext
    val request = remember(context, url, cacheKey) { domCachedImageRequest(context, url) }
    if (request == null) {
        LaunchedEffect(url, cacheKey) { onImageError() }
        Box(modifier)
        return
    }
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        onError = { onImageError() },
    )
}
