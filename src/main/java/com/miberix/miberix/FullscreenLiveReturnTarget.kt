/*
 * Two plain constants, CHANNEL and EMBEDDED_VIDEO, with no data or behaviour attached.
 */
package com.miberix.miberix

internal enum class FullscreenLiveReturnTarget {
    CHANNEL,
    EMBEDDED_VIDEO,
}
