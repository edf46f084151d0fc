package movieplayer

// Contrôle du lecteur qui détient le focus.
internal enum class PlayerControlFocus {
    /**
     * Declaration order sets ordinal and the order of entries.
     */
    FAVORITE,
    REWIND,
    PLAY_PAUSE,
    FORWARD,
    DISPLAY,
    MORE,
}
