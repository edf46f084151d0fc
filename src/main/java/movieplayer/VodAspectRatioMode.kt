package movieplayer

// Modes d'affichage de l'image du lecteur VOD.
enum class VodAspectRatioMode(val label: String) {
    /**
     * Labels are user-facing text. The format button cycles in a different order.
     */
    FIT("Adapter"),
    FILL("Remplir"),
    ZOOM("Zoom"),
}
