/*
 * Names the player controls that can hold focus.
 */
package elvitor

enum class PlayerControlFocus {
    FAVORITE,
    PREVIOUS_EPISODE,
    REWIND,
    PLAY_PAUSE,
    FORWARD,
    NEXT_EPISODE,
    DISPLAY,
    MORE
}
