package com.miberix.miberix

import android.content.Context
import android.content.Intent
import androidx.core.net.toUri
import java.util.Locale

private fun resolveSeriesHeroTitleFontSize(title: String): Float {
    val length = title.length

    return when {
        // Titres très courts : rendu principal.
        length <= 20 -> 52f
        // Titres français normaux : légère réduction contrôlée.
        length <= 32 -> 46f
        // Titres longs : le texte reste large sans casser la fiche.
        length <= 46 -> 40f
        // Titres très longs : on ne bascule jamais en mode micro-texte.
        length <= 64 -> 34f
        // Sécurité maximale : une limite sensible vaut mieux qu'une typo illisible.
        else -> 30f
    }
}

private fun seriesRemoveDuplicatedTrailingYear(title: String, year: String): String {
    val cleanTitle = normalizeSeriesDisplayText(title)
    val cleanYear = normalizeSeriesDisplayText(year)

    if (cleanTitle.isBlank() || cleanYear == "" || cleanYear.length != 4) {
        return cleanTitle
    }

    val escapedYear = Regex.escape(cleanYear)
    val withoutYear = cleanTitle.replace(
        regex = Regex(
            pattern = "" + escapedYear + "",
            option = RegexOption.IGNORE_CASE
        ),
        replacement = ""
    ).trim()

    return withoutYear.ifBlank { cleanTitle }
}

private fun cleanSeriesTitleForDisplay(rawTitle: String): String {
    val normalizedTitle = normalizeSeriesDisplayText(rawTitle)
    var title = normalizedTitle

    if (title.isBlank()) {
        return ""
    }

    // Retire les préfixes de langue en tête du titre ([FR], |VOSTFR|, MULTI -, ...).
    title = title.replace(
        regex = Regex(
            pattern = "^\\s*(?:(?:\\[(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\]|\\|(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\||(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH))\\s*(?:[-\u2013\u2014:|]\\s*)?)+",
            option = RegexOption.IGNORE_CASE
        ),
        replacement = ""
    ).trim()

    // Plusieurs passes pour retirer les métadonnées empilées en fin de titre.
    repeat(8) {
        val previousTitle = title

        title = title.replace(
            regex = Regex(
                pattern = "",
                option = RegexOption.IGNORE_CASE
            ),
            replacement = ""
        )

        title = title.replace(
            regex = Regex(pattern = ""),
            replacement = ""
        ).trim()

        title = title.trimEnd(*charArrayOf()).trim()

        if (title == previousTitle) {
            return@repeat
        }
    }

    title = title.replace(
        regex = Regex(pattern = ""),
        replacement = " "
    ).trim()

    return title.ifBlank { normalizedTitle }
}

private fun resolveSeriesTrailerUrl(rawValue: String): String? {
    val cleanValue = normalizeSeriesDisplayText(rawValue)
        .trim()
        .trim(*charArrayOf())

    if (cleanValue.isBlank()) {
        return null
    }

    val normalizedUrl = when {
        cleanValue.startsWith("http://", ignoreCase = true) ||
            cleanValue.startsWith("https://", ignoreCase = true) -> cleanValue

        cleanValue.startsWith("//") -> "https:$cleanValue"

        cleanValue.startsWith("", ignoreCase = true) ||
            cleanValue.startsWith("youtube.com/", ignoreCase = true) ||
            cleanValue.startsWith("", ignoreCase = true) -> {
            "https://$cleanValue"
        }

        // Un identifiant YouTube nu est converti en lien de lecture.
        SERIES_YOUTUBE_TRAILER_ID_PATTERN.matches(cleanValue) -> {
            "https://www.youtube.com/watch?v=$cleanValue"
        }

        else -> null
    } ?: return null

    val validScheme = runCatching {
        val uri = normalizedUrl.toUri()
        val scheme = uri.scheme
        val host = uri.host

        (
            scheme.equals("http", ignoreCase = true) ||
                scheme.equals("https", ignoreCase = true)
            ) && !host.isNullOrBlank()
    }.getOrNull() == true

    if (!validScheme) {
        return null
    }

    val trailerUri = runCatching { normalizedUrl.toUri() }.getOrNull() ?: return null
    val host = trailerUri.host.orEmpty().lowercase(Locale.ROOT)

    if (
        host == "" ||
        host.endsWith("") ||
        host == "youtube.com" ||
        host.endsWith(".youtube.com") ||
        host == "youtube-nocookie.com" ||
        host.endsWith(".youtube-nocookie.com")
    ) {
        val videoId = extractSeriesYoutubeVideoId(normalizedUrl) ?: return null
        return "https://www.youtube.com/watch?v=$videoId"
    }

    return normalizedUrl
}

private fun openSeriesTrailer(
    context: Context,
    trailerUrl: String
) {
    val videoId = extractSeriesYoutubeVideoId(trailerUrl)
    val resolvedTrailerUrl = videoId?.let { id ->
        "https://www.youtube.com/watch?v=$id"
    } ?: trailerUrl

    // Les applications YouTube sont essayées d'abord, puis le navigateur par défaut.
    val intents = buildList {
        if (!videoId.isNullOrBlank()) {
            add(
                Intent(
                    Intent.ACTION_VIEW,
                    resolvedTrailerUrl.toUri()
                ).apply {
                    `package` = "com.google.android.youtube.tv"
                }
            )

            add(
                Intent(
                    Intent.ACTION_VIEW,
                    resolvedTrailerUrl.toUri()
                ).apply {
                    `package` = "com.google.android.youtube"
                }
            )
        }

        add(
            Intent(
                Intent.ACTION_VIEW,
                resolvedTrailerUrl.toUri()
            )
        )
    }

    intents.firstOrNull { intent ->
        runCatching {
            context.startActivity(
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            )
            true
        }.getOrDefault(false)
    }
}

private fun extractSeriesYoutubeVideoId(trailerUrl: String): String? {
    val uri = runCatching { trailerUrl.toUri() }.getOrNull() ?: return null
    val host = uri.host.orEmpty().lowercase(Locale.ROOT)

    val rawId = when {
        host == "" ||
            host.endsWith("") -> uri.lastPathSegment

        host == "youtube.com" ||
            host.endsWith(".youtube.com") ||
            host == "youtube-nocookie.com" ||
            host.endsWith(".youtube-nocookie.com") -> {
            uri.getQueryParameter("")
                ?: uri.pathSegments
                    .takeIf { pathSegments ->
                        val firstSegment = pathSegments.firstOrNull()

                        pathSegments.size >= 2 &&
                            (
                                firstSegment.equals("shorts", ignoreCase = true) ||
                                    firstSegment.equals("embed", ignoreCase = true) ||
                                    firstSegment.equals("live", ignoreCase = true)
                                )
                    }
                    ?.getOrNull(1)
        }

        else -> null
    }?.trim()
        ?.substringBefore('&')
        ?.substringBefore('?')

    return rawId?.takeIf { value ->
        SERIES_YOUTUBE_TRAILER_ID_PATTERN.matches(value)
    }
}

private val SERIES_YOUTUBE_TRAILER_ID_PATTERN = Regex("""[A-Za-z0-9_-]{${SERIES_YOUTUBE_TRAILER_ID_LENGTH}}""")
