package movieplayer

// Seul un panneau à la fois reste ouvert dans l'écran de lecture.
enum class VodPlayerPanel {
    /**
     * NONE is the closed state, with no panel shown.
     */
    NONE,
    MORE,
    AUDIO,
    SUBTITLES,
    SPEED,
    DISPLAY,
    SLEEP_TIMER,
    TECHNICAL,
}
