/*
 * Two-valued choice between FAVORITE and TV_GUIDE, with no data or behaviour.
 */
package com.miberix.miberix

internal enum class EmbeddedLivePlayerReturnTarget {
    FAVORITE,
    TV_GUIDE,
}
