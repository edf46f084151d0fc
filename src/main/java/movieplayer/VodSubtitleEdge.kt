package movieplayer

// Style de bordure des sous-titres.
enum class VodSubtitleEdge(val label: String) {
    /**
     * SHADOW is declared first, so its ordinal is 0.
     */
    SHADOW("Ombre"),
    OUTLINE("Contour"),
    NONE("Aucun"),
}
