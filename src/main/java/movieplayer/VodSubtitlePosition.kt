package movieplayer

// Hauteur des sous-titres, en fraction mesurée depuis le bord inférieur.
enum class VodSubtitlePosition(val label: String, val bottomPaddingFraction: Float) {
    /**
     * For example, MEDIUM at 0.16 on a 1080 px height gives about 173 px.
     */
    LOW("Basse", 0.08f),
    MEDIUM("Moyenne", 0.16f),
    HIGH("Haute", 0.25f),
}
