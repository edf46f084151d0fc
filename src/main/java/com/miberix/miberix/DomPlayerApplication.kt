package com.miberix.miberix

const val DOM_IMAGE_ACCEPT = "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8"
const val DOM_IMAGE_USER_AGENT = "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"

/**
 * 1024 × 1024 × 1024 bytes, a 1 GiB cap on the image cache.
 */
private const val DOM_IMAGE_CACHE_MAX_BYTES = 1024L * 1024L * 1024L
private const val DOM_IMAGE_CACHE_LOG_TAG = "DOM_IMAGE_CACHE"
private const val DOM_LEGACY_IMAGE_CACHE_DIRECTORY = "image_cache"
private const val DOM_PERSISTENT_IMAGE_CACHE_DIRECTORY = "dom_image_cache"
