/*
 * Turns French update-failure messages into text in the chosen app language. Known fixed messages
 * are matched to a translation key. Messages that carry a status code are matched by pattern and
 * rebuilt from the translated text plus the code. Anything else is returned in French. The
 * composable overload reads the current language from the composition local.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

fun domUpdateFailure(language: DomAppLanguage, source: String): String {
    // French input is returned unchanged, so callers always pass the French message as the source
    // text.
    if (language == DomAppLanguage.FRENCH) return source

    // Matching is exact, including the typographic apostrophes. Several wordings share one key, so
    // for example three different size messages all become the same INVALID_SIZE text.
    val key = when (source) {
        "Impossible d’ouvrir l’autorisation d’installation." -> DomUpdateTextKey.PERMISSION_FAILED
        "La mise à jour ne provient pas du site officiel DF PLAYER PRO." -> DomUpdateTextKey.UNOFFICIAL_SOURCE
        "Impossible de rechercher une mise à jour. Vérifiez la connexion Internet." -> DomUpdateTextKey.CONNECTION_FAILED
        "La réponse du serveur de mise à jour est vide." -> DomUpdateTextKey.EMPTY_RESPONSE
        "La taille de la mise à jour reçue est invalide." -> DomUpdateTextKey.INVALID_SIZE
        "L’empreinte de sécurité de la mise à jour est invalide." -> DomUpdateTextKey.INVALID_HASH
        "Impossible d’ouvrir l’installation Android." -> DomUpdateTextKey.INSTALL_FAILED
        "Impossible de télécharger la mise à jour." -> DomUpdateTextKey.DOWNLOAD_FAILED
        "La taille annoncée du fichier ne correspond pas à la version officielle." -> DomUpdateTextKey.INVALID_SIZE
        "La signature de sécurité du fichier ne correspond pas. Installation annulée." -> DomUpdateTextKey.HASH_MISMATCH
        "Le fichier de mise à jour est vide." -> DomUpdateTextKey.EMPTY_RESPONSE
        "Le téléchargement est incomplet. Veuillez réessayer." -> DomUpdateTextKey.INCOMPLETE
        "Le serveur de mise à jour a redirigé la demande vers une adresse non officielle." -> DomUpdateTextKey.UNOFFICIAL_SOURCE
        "Le téléchargement a été redirigé vers une adresse non officielle." -> DomUpdateTextKey.UNOFFICIAL_SOURCE
        "Fichier de mise à jour trop volumineux." -> DomUpdateTextKey.INVALID_SIZE
        "Les informations de version reçues sont invalides." -> DomUpdateTextKey.INVALID_VERSION
        else -> null
    }
    if (key != null) return domUpdateText(language, key)

    // The three-digit code is captured and put back, so "…indisponible (503)." becomes the
    // SERVER_FAILED text followed by " (HTTP 503)".
    Regex("^Le serveur de mise à jour est temporairement indisponible \\((\\d{3})\\)\\.$")
        .matchEntire(source)?.let { match ->
            return "${domUpdateText(language, DomUpdateTextKey.SERVER_FAILED)} (HTTP ${match.groupValues[1]})"
        }

    Regex("^Le téléchargement a échoué \\((\\d{3})\\)\\.$")
        .matchEntire(source)?.let { match ->
            return "${domUpdateText(language, DomUpdateTextKey.DOWNLOAD_FAILED)} (HTTP ${match.groupValues[1]})"
        }

    // An unrecognised message falls back to its French wording.
    return source
}

@Composable
fun domUpdateFailure(source: String): String =
    domUpdateFailure(LocalDomLanguageController.current.language, source)
