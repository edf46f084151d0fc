package movieplayer

// Métadonnées du film affichées pendant la pause.
data class VodPauseInfo(
    val posterUrl: String = "",
    val synopsis: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val duration: String = "",
    val rating: String = "",
)
