package com.miberix.miberix

import android.util.Base64

// ==========================================
// Modèle pour le guide EPG Xtream
// ==========================================
data class XtreamEpgListing(
    val id: String?,
    val epg_id: String?,
    val title: String?,     // Le titre de l'émission (éventuellement encodé en Base64)
    val start: String?,     // Heure de début
    val end: String?,       // Heure de fin
    val description: String?,
    val start_timestamp: String?,
    val end_timestamp: String?,
    val stop_timestamp: String? = null
) {
    // Décode le titre en toute sécurité
    fun getDecodedTitle(): String {
        return try {
            // A title with no space and a length that is a multiple of 4 is treated as Base64,
            // e.g. "QUJD" becomes "ABC".
            if (title != null && !title.contains(" ") && title.length % 4 == 0) {
                String(Base64.decode(title, Base64.DEFAULT))
            } else {
                title ?: "Aucun titre"
            }
        } catch (e: Exception) {
            // Invalid Base64 makes decode throw, so the raw title is returned.
            title ?: "Aucun titre"
        }
    }

    // Même règle que le titre ; sans description, une chaîne vide.
    fun getDecodedDescription(): String {
        return try {
            if (description != null && !description.contains(" ") && description.length % 4 == 0) {
                String(Base64.decode(description, Base64.DEFAULT))
            } else {
                description.orEmpty()
            }
        } catch (e: Exception) {
            description.orEmpty()
        }
    }
}
