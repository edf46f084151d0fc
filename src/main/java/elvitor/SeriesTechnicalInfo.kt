/*
 * Holds stream metadata as display strings; any field left unset defaults to a dash.
 */
package elvitor

data class SeriesTechnicalInfo(
    val resolution: String = "—",
    val videoCodec: String = "—",
    val audioCodec: String = "—",
    val frameRate: String = "—",
    val bitrate: String = "—",
    val audioChannels: String = "—"
)
