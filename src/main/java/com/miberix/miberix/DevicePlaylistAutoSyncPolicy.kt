/*
 * Picks the periodic playlist sync behaviour. Sync pauses unless the app can be entered and is in
 * the foreground, and the current screen name decides whether results reach the UI or only
 * storage.
 */
package com.miberix.miberix

internal object DevicePlaylistAutoSyncPolicy {
    const val SYNC_INTERVAL_MILLIS = 30_000L
    const val RUNTIME_HEARTBEAT_INTERVAL_MILLIS = 60_000L

    private val uiApplyScreens = setOf("home", "playlist", "settings")
    private val storageOnlyScreens = setOf("tv", "movies", "series", "radios")

    fun mode(
        canEnterApp: Boolean,
        appInForeground: Boolean,
        currentScreen: String
    ): Mode {
        // Screens in neither set also pause, so mode(true, true, "search") returns PAUSED.
        if (!canEnterApp || !appInForeground) return Mode.PAUSED
        return when {
            currentScreen in uiApplyScreens -> Mode.APPLY_TO_UI
            currentScreen in storageOnlyScreens -> Mode.STORAGE_ONLY
            else -> Mode.PAUSED
        }
    }

    enum class Mode {
        APPLY_TO_UI,
        STORAGE_ONLY,
        PAUSED
    }
}
