/*
 * Translates media labels of the form "left • right" out of French. It replaces only the known
 * "Langue —" and "Format" placeholders and returns French text, or text of any other shape,
 * unchanged.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

fun domActorSeriesMediaLabel(language: DomAppLanguage, source: String): String {
    if (language == DomAppLanguage.FRENCH) return source
    // With limit 2 the string is split only at the first " • ", so any later bullet stays inside
    // parts[1]. For example, "Langue — • Format…" becomes the LANGUAGE_ACTION text plus " — • ",
    // then the FORMAT_LABEL text plus "…".
    val parts = source.split(" • ", limit = 2)
    if (parts.size != 2) return source
    val label = (if (parts[0] == "Langue —") "${domText(language, DomTextKey.LANGUAGE_ACTION)} —" else parts[0]) +
        " • " + when (parts[1]) {
            "Format —" -> "${domText(language, DomTextKey.FORMAT_LABEL)} —"
            "Format…" -> "${domText(language, DomTextKey.FORMAT_LABEL)}…"
            else -> parts[1]
        }
    return label
}

@Composable
fun domActorSeriesMediaLabel(source: String): String =
    domActorSeriesMediaLabel(LocalDomLanguageController.current.language, source)
