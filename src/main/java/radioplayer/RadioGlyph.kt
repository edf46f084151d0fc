/*
 * Declares a fixed set of fourteen named enum constants.
 */
package radioplayer

/**
 * Reordering constants changes their ordinal values.
 */
enum class RadioGlyph { HEART, PREVIOUS, PLAY, PAUSE, NEXT, MORE, BACK, BROADCAST, SPEAKER, CLOCK, MUSIC, GLOBE, MESSAGE, QUALITY }
