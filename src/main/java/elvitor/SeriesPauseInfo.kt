/*
 * Holds a title's poster URL and text details, all defaulting to empty.
 */
package elvitor

data class SeriesPauseInfo(
    val posterUrl: String = "",
    val synopsis: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val duration: String = "",
    val rating: String = "",
)
