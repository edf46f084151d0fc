/*
 * Translates French player and subtitle option labels into the chosen app language. A label first
 * goes through an exact-match table, then through three number patterns (hours, minutes,
 * channels), and is otherwise returned unchanged. The composable overloads read the language from
 * LocalDomLanguageController and then delegate to the plain function.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

fun domPlayerEnumLabel(language: DomAppLanguage, source: String): String {
    // Source labels are written in French, so French needs no lookup.
    if (language == DomAppLanguage.FRENCH) return source

    // Several spellings map to one key, so each variant is translated: gender and plural forms,
    // and straight versus curly apostrophes. Speed labels keep their numeric part and translate
    // only the word inside the parentheses.
    when (source) {
        "Aucun" -> return domText(language, DomTextKey.SUBTITLE_VALUE_NONE)
        "Par défaut" -> return domPlayerText(language, DomPlayerTextKey.DEFAULT_TRACK)
        "Forcés" -> return domPlayerText(language, DomPlayerTextKey.FORCED_TRACK)
        "Activé" -> return domPlayerText(language, DomPlayerTextKey.ENABLED)
        "Désactivé" -> return domPlayerText(language, DomPlayerTextKey.DISABLED)
        "Désactivés" -> return domPlayerText(language, DomPlayerTextKey.DISABLED)
        "Activée" -> return domPlayerText(language, DomPlayerTextKey.ENABLED)
        "Désactivée" -> return domPlayerText(language, DomPlayerTextKey.DISABLED)
        "Adapter" -> return domPlayerText(language, DomPlayerTextKey.FIT)
        "Remplir" -> return domPlayerText(language, DomPlayerTextKey.FILL)
        "Zoom" -> return domPlayerText(language, DomPlayerTextKey.ZOOM)
        "Stéréo" -> return domPlayerText(language, DomPlayerTextKey.STEREO)
        "INCONNU" -> return domText(language, DomTextKey.UNKNOWN_LABEL)
        "Inconnue" -> return domText(language, DomTextKey.UNKNOWN_LABEL)
        "Inconnu" -> return domText(language, DomTextKey.UNKNOWN_LABEL)
        "Arrêt à la fin du film" -> return domPlayerText(language, DomPlayerTextKey.END_OF_MOVIE)
        "Arrêt à la fin de l'épisode" -> return domPlayerText(language, DomPlayerTextKey.END_OF_EPISODE)
        "Arrêt à la fin de l’épisode" -> return domPlayerText(language, DomPlayerTextKey.END_OF_EPISODE)
        "À la fin du film" -> return domPlayerText(language, DomPlayerTextKey.END_OF_MOVIE)
        "À la fin de l'épisode" -> return domPlayerText(language, DomPlayerTextKey.END_OF_EPISODE)
        "À la fin de l’épisode" -> return domPlayerText(language, DomPlayerTextKey.END_OF_EPISODE)
        "Synchronisés" -> return domPlayerText(language, DomPlayerTextKey.SYNCHRONIZED)
        "Normal (1x)" -> return "${domText(language, DomTextKey.SUBTITLE_VALUE_NORMAL)} (1x)"
        "0.5x (Lent)" -> return "0.5x (${domPlayerText(language, DomPlayerTextKey.SLOW)})"
        "2.0x (Rapide)" -> return "2.0x (${domPlayerText(language, DomPlayerTextKey.FAST)})"
        "Basse" -> return domText(language, DomTextKey.SUBTITLE_VALUE_LOW)
        "Normale" -> return domText(language, DomTextKey.SUBTITLE_VALUE_NORMAL)
        "Haute" -> return domText(language, DomTextKey.SUBTITLE_VALUE_HIGH)
        "Petite" -> return domText(language, DomTextKey.SUBTITLE_VALUE_SMALL)
        "Moyenne" -> return domText(language, DomTextKey.SUBTITLE_VALUE_MIDDLE)
        "Grande" -> return domText(language, DomTextKey.SUBTITLE_VALUE_LARGE)
        "Très grande" -> return domText(language, DomTextKey.SUBTITLE_VALUE_EXTRA_LARGE)
        "Sombre léger" -> return domText(language, DomTextKey.SUBTITLE_VALUE_SOFT_DARK)
        "Ombre" -> return domText(language, DomTextKey.SUBTITLE_VALUE_SHADOW)
        "Contour" -> return domText(language, DomTextKey.SUBTITLE_VALUE_OUTLINE)
        "Blanc" -> return domText(language, DomTextKey.SUBTITLE_VALUE_WHITE)
        "Jaune" -> return domText(language, DomTextKey.SUBTITLE_VALUE_YELLOW)
        "Noir" -> return domText(language, DomTextKey.SUBTITLE_VALUE_BLACK)
    }

    // Hours are shown as minutes, so "2 heures" becomes MINUTES_VALUE with "120". If the digits do
    // not fit an Int, toIntOrNull gives null and return@let leaves the block. The later patterns
    // cannot match "heures", so the source is returned.
    Regex("^(\\d+) heures?$").matchEntire(source)?.let { the ->
        val hours = the.groupValues[1].toIntOrNull() ?: return@let
        return domPlayerValue(language, DomPlayerTextKey.MINUTES_VALUE, (hours * 60).toString())
    }

    // Only the plural "minutes" matches. The count is passed on as text, unchanged.
    Regex("^(\\d+) minutes$").matchEntire(source)?.let { the ->
        return domPlayerValue(language, DomPlayerTextKey.MINUTES_VALUE, the.groupValues[1])
    }

    // (?i) makes the match case-insensitive, so "6 Canaux" and "6 canaux" both match.
    Regex("(?i)^(\\d+) canaux$").matchEntire(source)?.let { the ->
        return domPlayerValue(language, DomPlayerTextKey.CHANNEL_COUNT, the.groupValues[1])
    }

    // Unmatched labels are shown exactly as given, in French.
    return source
}

/**
 * Same lookup, with the language taken from the current composition.
 */
@Composable
fun domPlayerEnumLabel(source: String): String = domPlayerEnumLabel(LocalDomLanguageController.current.language, source)

/**
 * Receiver form of the composable domPlayerEnumLabel. It has its own JVM name because both forms
 * take one String on the JVM.
 */
@Composable
@JvmName("domPlayerEnumLabelOf")
fun String.domPlayerEnumLabel(): String = domPlayerEnumLabel(this)
