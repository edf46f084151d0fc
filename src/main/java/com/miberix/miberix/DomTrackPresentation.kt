/*
 * Builds the title and detail line shown for an audio or subtitle track from raw metadata.
 * domTrackPresentation tidies the language tag and the track name first. It then picks a title,
 * trying the cleaned name, then a localized language name, then a generic numbered label.
 * Language, channel layout, codec and the forced and default flags are joined into a
 * bullet-separated details string. domAudioChannelLabel and domTrackCodecLabel supply parts of
 * that string, and domPlayerValue fills the {value} placeholder of a localized text.
 */
package com.miberix.miberix

import java.util.Locale

data class DomTrackPresentation(
    val title: String,
    val details: String
)

internal fun domPlayerValue(
    language: DomAppLanguage,
    key: DomPlayerTextKey,
    value: String,
): String = domPlayerText(language, key).replace("{value}", value)

/**
 * Zero or negative counts, including the default -1, give null, so nothing is added to the
 * details. An unlisted count such as 4 gives the localized channel-count text.
 */
internal fun domAudioChannelLabel(language: DomAppLanguage, channelCount: Int): String? =
    when (channelCount) {
        1 -> "Mono"
        2 -> domPlayerText(language, DomPlayerTextKey.STEREO)
        6 -> "5.1"
        8 -> "7.1"
        else -> channelCount.takeIf { it > 0 }?.let {
            domPlayerValue(language, DomPlayerTextKey.CHANNEL_COUNT, it.toString())
        }
    }

internal fun domTrackPresentation(
    language: DomAppLanguage,
    rawName: String?,
    rawLanguage: String?,
    isSubtitle: Boolean,
    trackIndex: Int,
    channelCount: Int = -1,
    codecLabel: String? = null,
    isForced: Boolean = false,
    isDefault: Boolean = false,
): DomTrackPresentation {
    // Underscores become hyphens so that a tag such as "pt_BR" is read as "pt-BR" by
    // Locale.forLanguageTag.
    val normalizedLanguage = rawLanguage.orEmpty().trim().replace('_', '-')
    val unknownTags = setOf("und", "unknown", "inconnu", "null")

    // The name is dropped when Locale gives back a blank string or just the tag itself. Otherwise
    // its first letter is title-cased in the app language's locale.
    val languageDisplayName = normalizedLanguage
        .takeIf { it.isNotBlank() && it.lowercase() !in unknownTags }
        ?.let { tag ->
            Locale.forLanguageTag(tag)
                .getDisplayLanguage(language.locale)
                .trim()
                .takeIf { it.isNotBlank() && !it.equals(tag, ignoreCase = true) }
        }
        ?.replaceFirstChar { character ->
            character.titlecase(language.locale)
        }

    // A name counts as missing when it only repeats the language tag, is an unknown marker, or is
    // a generic label such as "Track 2" or "Sous-titres".
    val cleanedTitle = rawName
        ?.trim()
        ?.takeIf { title ->
            title.isNotBlank() &&
                !title.equals(normalizedLanguage, ignoreCase = true) &&
                title.lowercase() !in unknownTags &&
                !Regex("""(?i)^(track|piste|audio|subtitle|subtitles|sous-titres?)\s*\d*$""")
                    .matches(title)
        }

    // For example, an unnamed subtitle tagged "fr" gets the Subtitles text followed by the
    // language name, which is lowercased in French. With no language at all, index 0 gets the
    // Subtitles text followed by "1".
    val primaryLabel = cleanedTitle ?: if (isSubtitle) {
        val languagePart = languageDisplayName?.let { display ->
            if (language == DomAppLanguage.FRENCH) {
                display.replaceFirstChar { it.lowercase(language.locale) }
            } else {
                display
            }
        } ?: "${trackIndex + 1}"

        "${domPlayerText(language, DomPlayerTextKey.SUBTITLES)} $languagePart"
    } else {
        languageDisplayName ?: "${domPlayerText(language, DomPlayerTextKey.AUDIO_TRACK)} ${trackIndex + 1}"
    }

    val technicalParts = mutableListOf<String>()
    // The language goes into the details only when a custom name is the title and does not already
    // contain it. Without a custom name, the title itself already names the language.
    if (cleanedTitle != null &&
        languageDisplayName != null &&
        !cleanedTitle.contains(languageDisplayName, ignoreCase = true)
    ) {
        technicalParts += languageDisplayName
    }
    if (!isSubtitle) {
        domAudioChannelLabel(language, channelCount)?.let(technicalParts::add)
        codecLabel?.takeIf(String::isNotBlank)?.let(technicalParts::add)
    }
    if (isSubtitle && isForced) {
        technicalParts += domPlayerText(language, DomPlayerTextKey.FORCED_TRACK)
    }
    if (isDefault) {
        technicalParts += domPlayerText(language, DomPlayerTextKey.DEFAULT_TRACK)
    }

    // For subtitles the codec comes last, after the forced and default flags. For audio it follows
    // the channel layout.
    if (isSubtitle) {
        codecLabel?.takeIf(String::isNotBlank)?.let(technicalParts::add)
    }

    // distinct keeps a repeated part only once, and an empty list gives an empty details string.
    return DomTrackPresentation(
        primaryLabel,
        technicalParts.distinct().joinToString(" • "),
    )
}

/**
 * The checks run in order and the first match wins, so "eac3" is tested before "ac3", which it
 * contains. When nothing matches, null leaves the codec out of the details.
 */
internal fun domTrackCodecLabel(sampleMimeType: String?, codec: String?): String? {
    val mime = sampleMimeType.orEmpty().lowercase()
    val codec = codec.orEmpty().lowercase()

    return when {
        "eac3" in mime || "ec-3" in codec -> "Dolby Digital Plus"
        "ac3" in mime || "ac-3" in codec -> "Dolby Digital"
        "truehd" in mime -> "Dolby TrueHD"
        "dts" in mime || "dts" in codec -> "DTS"
        "aac" in mime || "mp4a" in codec -> "AAC"
        "opus" in mime || "opus" in codec -> "Opus"
        "vorbis" in mime -> "Vorbis"
        "subrip" in mime || "subrip" in codec -> "SRT"
        "vtt" in mime || "vtt" in codec -> "WebVTT"
        "ssa" in mime || "ass" in mime || "ssa" in codec || "ass" in codec -> "ASS"
        "ttml" in mime || "ttml" in codec -> "TTML"
        "pgs" in mime || "pgs" in codec -> "PGS"
        else -> null
    }
}
