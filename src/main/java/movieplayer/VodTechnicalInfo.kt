/*
 * Display strings for a stream's technical details, each defaulting to a dash until set.
 */
package movieplayer

data class VodTechnicalInfo(
    val resolution: String = "—",
    val videoCodec: String = "—",
    val audioCodec: String = "—",
    val frameRate: String = "—",
    val bitrate: String = "—",
    val audioChannels: String = "—"
)
