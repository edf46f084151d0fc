/*
 * Identifies which settings panel the player shows; NONE means none.
 */
package elvitor

enum class ElviTorPanel {
    NONE,
    MORE,
    AUDIO,
    SUBTITLES,
    SPEED,
    DISPLAY,
    SLEEP_TIMER,
    TECHNICAL,
}
