package movieplayer

// Fond affiché derrière les sous-titres.
enum class VodSubtitleBackground(val label: String) {
    /**
     * Labels are user-facing text. Declaration order sets ordinal.
     */
    NONE("Aucun"),
    SOFT("Sombre léger"),
    BLACK("Noir"),
}
