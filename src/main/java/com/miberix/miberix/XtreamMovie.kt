package com.miberix.miberix

// ==========================================
// Modèles de données pour l'API Xtream VOD (Films)
// ==========================================
data class XtreamMovie(
    val stream_id: Int,
    val name: String,
    val category_id: String,
    var stream_url: String = "",
    val stream_icon: String? = null, // L'affiche du film
    val container_extension: String = "mp4", // L'extension du fichier (mp4, mkv, etc.)
    val rating: String? = null
)
