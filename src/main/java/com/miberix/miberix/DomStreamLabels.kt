/*
 * Translates known French status and label strings into the active app language by mapping each
 * exact literal to a text key. The composable overloads take the language from
 * LocalDomLanguageController and pass it to the plain functions. domStreamLabel tries the library
 * key table first, then the player key table, then a numbered progress pattern, and otherwise
 * returns the input unchanged.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

/**
 * Uses the language held by LocalDomLanguageController at this point in the composition.
 */
@Composable
fun domStreamLabel(source: String): String {
    return domStreamLabel(LocalDomLanguageController.current.language, source)
}

@Composable
fun domPlayerValue(key: DomPlayerTextKey, value: String): String {
    return domPlayerValue(LocalDomLanguageController.current.language, key, value)
}

/**
 * Matching is exact and case-sensitive, so a variant spacing, casing or ellipsis falls through
 * untranslated; several French variants share a key, e.g. "PAUSE", "En pause" and "EN PAUSE" all
 * give PAUSE.
 */
fun domStreamLabel(language: DomAppLanguage, source: String): String {
    // French sources are already in the target language, so no lookup is done.
    if (language == DomAppLanguage.FRENCH) return source
    val libraryKey = when (source) {
        "EN DIRECT", "DIFFUSION EN DIRECT", "Diffusion audio en direct" -> DomTextKey.LIVE_TV
        "EN FAVORI" -> DomTextKey.FAVORITE_LABEL
        "RECHARGER" -> DomTextKey.RELOAD_ACTION
        "AJOUTER" -> DomTextKey.ADD_TO_FAVORITES
        "HORS LIGNE", "Hors ligne" -> DomTextKey.OFFLINE_LABEL
        "Qualité non communiquée" -> DomTextKey.UNKNOWN_LABEL
        else -> null
    }
    if (libraryKey != null) return domText(language, libraryKey)
    // Reached only when no library key matched.
    val playerKey = when (source) {
        "Automatique (Recommandé)" -> DomPlayerTextKey.AUTO_RECOMMENDED
        "Adresse du flux introuvable" -> DomPlayerTextKey.STREAM_UNAVAILABLE
        "CONNEXION" -> DomPlayerTextKey.CONNECTING
        "Flux bloqué" -> DomPlayerTextKey.STREAM_STUCK
        "Qualité unique fournie par le serveur (Non adaptatif)." -> DomPlayerTextKey.SINGLE_QUALITY
        "Stable" -> DomPlayerTextKey.STABLE
        "Station indisponible" -> DomPlayerTextKey.STREAM_UNAVAILABLE
        "Mise en mémoire tampon...", "BUFFERING" -> DomPlayerTextKey.BUFFER
        "Connexion...", "Connexion au flux en cours" -> DomPlayerTextKey.CONNECTING
        "Flux Vidéo" -> DomPlayerTextKey.VIDEO_STREAM
        "Ce flux est momentanément indisponible.\nVeuillez réessayer plus tard." -> DomPlayerTextKey.TEMP_STREAM_UNAVAILABLE
        "PAUSE", "En pause" -> DomPlayerTextKey.PAUSE
        "MODE PROTECTION OLED" -> DomPlayerTextKey.OLED_MODE
        "Ce flux est hors ligne ou inaccessible." -> DomPlayerTextKey.STREAM_UNAVAILABLE
        "Terminé" -> DomPlayerTextKey.FINISHED
        "Mémoire tampon..." -> DomPlayerTextKey.BUFFER
        "STATIONS DE LA CATÉGORIE" -> DomPlayerTextKey.STATIONS_IN_CATEGORY
        "Mode Écran Noir (Anti-brûlure)" -> DomPlayerTextKey.OLED_MODE
        "Forcer la reconnexion audio" -> DomPlayerTextKey.RECONNECT_AUDIO
        "Appuyez sur n'importe quelle touche pour réveiller l'écran" -> DomPlayerTextKey.WAKE_SCREEN
        "Connexion…" -> DomPlayerTextKey.CONNECTING
        "Lecture temporairement en pause" -> DomPlayerTextKey.PAUSE
        "Connexion réseau indisponible.\nVérifiez votre connexion puis changez de chaîne ou réessayez." -> DomPlayerTextKey.NETWORK_UNAVAILABLE
        "EN PAUSE" -> DomPlayerTextKey.PAUSE
        "En attente" -> DomPlayerTextKey.WAITING
        "DIAGNOSTIC DU FLUX EN DIRECT" -> DomPlayerTextKey.STREAM_DIAGNOSTICS
        "Le direct reste bloqué. Changez de chaîne ou réessayez." -> DomPlayerTextKey.LIVE_STUCK
        else -> null
    }
    if (playerKey != null) return domPlayerText(language, playerKey)
    // Needs three ASCII dots, so "Reconnexion 2/5..." matches but a trailing "…" does not; group 1
    // picks the key and group 2 ("2/5") is passed on as the value.
    Regex("^(Reconnexion|Déblocage) (\\d+/\\d+)\\.\\.\\.$").matchEntire(source)?.let {
        val key = if (it.groupValues[1] == "Reconnexion") {
            DomPlayerTextKey.RECONNECTING
        } else {
            DomPlayerTextKey.RECOVERING
        }
        return domPlayerValue(language, key = key, value = it.groupValues[2])
    }
    // Unmatched strings are shown as given rather than blanked.
    return source
}
