package com.miberix.miberix

/**
 * The histories the settings screen can clear, one per section.
 */
enum class DomHistoryType {
    LIVE,
    MOVIES,
    SERIES,
    RADIO
}
