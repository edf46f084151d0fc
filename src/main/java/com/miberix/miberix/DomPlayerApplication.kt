package com.miberix.miberix

import android.app.Application
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache

const val DOM_IMAGE_ACCEPT = "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8"
const val DOM_IMAGE_USER_AGENT = "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"

/**
 * 1024 × 1024 × 1024 bytes, a 1 GiB cap on the image cache.
 */
private const val DOM_IMAGE_CACHE_MAX_BYTES = 1024L * 1024L * 1024L
private const val DOM_IMAGE_CACHE_LOG_TAG = "DOM_IMAGE_CACHE"
private const val DOM_LEGACY_IMAGE_CACHE_DIRECTORY = "image_cache"
private const val DOM_PERSISTENT_IMAGE_CACHE_DIRECTORY = "dom_image_cache"

class DomPlayerApplication : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        TmdbProxyClient.initialize(this)
        // The legacy cache sat in cacheDir, where the system may clear it; it is removed off the
        // main thread so a large folder does not delay the start.
        Thread {
            val legacyDirectory = cacheDir.resolve(DOM_LEGACY_IMAGE_CACHE_DIRECTORY)
            if (legacyDirectory.exists() && !legacyDirectory.deleteRecursively()) {
                Log.w(DOM_IMAGE_CACHE_LOG_TAG, "legacy image cache not fully removed")
            }
        }.start()
    }

    /**
     * Coil's single image loader: images are kept on disk under filesDir, up to 1 GiB, and every
     * request carries the browser-like User-Agent and Accept headers image hosts expect.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient {
                DomHttpClientProvider.client.newBuilder()
                    .addInterceptor { chain ->
                        val request = chain.request()
                        chain.proceed(
                            request.newBuilder()
                                .header("User-Agent", request.header("User-Agent") ?: DOM_IMAGE_USER_AGENT)
                                .header("Accept", request.header("Accept") ?: DOM_IMAGE_ACCEPT)
                                .build()
                        )
                    }
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(filesDir.resolve(DOM_PERSISTENT_IMAGE_CACHE_DIRECTORY))
                    .maxSizeBytes(DOM_IMAGE_CACHE_MAX_BYTES)
                    .build()
            }
            .build()
}
