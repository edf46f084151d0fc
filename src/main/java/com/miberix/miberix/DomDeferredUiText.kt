/*
 * Recognises a UI message that was produced earlier in any supported language and renders it again
 * in the language now selected. Lookup tables are built from the app's own translation sources:
 * translations of a key list, runtime status phrases, French alias sentences, parental control
 * strings and a fixed map of "no expiration" labels. domDeferredUiText tries these tables in a
 * fixed order. It then falls back to pattern matching for the expiry-date template, the
 * preparation-failure prefix and retry countdowns, and returns the input unchanged when nothing
 * matches. The composable overloads only supply the language from LocalDomLanguageController.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

/**
 * Text keys whose translations, in every language, are recognised as deferred messages.
 */
private val deferredKeys = listOf(
    DomTextKey.PREPARE_LIVE,
    DomTextKey.PREPARE_MOVIES,
    DomTextKey.PREPARE_SERIES,
    DomTextKey.PREPARE_RADIOS,
    DomTextKey.PREPARE_CONTENT,
    DomTextKey.CONNECTING_SERVER,
    DomTextKey.PREPARATION_COMPLETE,
    DomTextKey.NO_CONTENT_PREPARED,
    DomTextKey.UNKNOWN_PREPARATION_ERROR,
    DomTextKey.PREPARATION_FAILED_PREFIX,
    DomTextKey.FIRST_CONFIGURATION_ONLY,
    DomTextKey.PLEASE_WAIT,
    DomTextKey.REFRESHING,
    DomTextKey.REFRESH_COMPLETE,
    DomTextKey.VERIFYING_ACCOUNT,
    DomTextKey.NONE_VALUE,
    DomTextKey.NOT_AVAILABLE,
    DomTextKey.UNLIMITED_UNKNOWN,
    DomTextKey.DIRECT_LINK_UNLIMITED,
    DomTextKey.LOADING_GENERIC,
    DomTextKey.NO_ACTIVE_PLAYLIST_SHORT,
    DomTextKey.NO_CONNECTED_PLAYLIST_SHORT,
    DomTextKey.ACCOUNT_VERIFICATION_FAILED,
    DomTextKey.NO_MOVIE_SUBSCRIPTION,
    DomTextKey.NO_SERIES_SUBSCRIPTION,
    DomTextKey.NO_RADIO_SUBSCRIPTION,
    DomTextKey.SERVER_ACCESS_ERROR,
    DomTextKey.LOAD_CATEGORY_FAILED,
    DomTextKey.LOAD_ALL_SERIES_FAILED,
    DomTextKey.LOAD_ALL_RADIOS_FAILED,
    DomTextKey.NO_MOVIE_CATEGORY,
    DomTextKey.LOADING_MOVIES,
    DomTextKey.LOADING_SERIES,
    DomTextKey.LOADING_RADIOS,
    DomTextKey.LOADING_MORE,
    DomTextKey.NO_MOVIES_AVAILABLE,
    DomTextKey.NO_SERIES_AVAILABLE,
    DomTextKey.NO_RADIOS_AVAILABLE,
    DomTextKey.WRONG_PIN,
    DomTextKey.PARENTAL_STORAGE_ERROR,
    DomTextKey.PARENTAL_RETRY_LATER,
    DomTextKey.M3U_LINK_EMPTY_INVALID,
    DomTextKey.SERVER_REFUSED_ACCESS,
    DomTextKey.SUBSCRIPTION_EXPIRED,
    DomTextKey.SUBSCRIPTION_EXPIRED_ON,
    DomTextKey.LIVE_CATEGORIES_UNAVAILABLE,
    DomTextKey.TEMPORARY_CHANNEL_LOAD_FAILURE,
    DomTextKey.PREPARING_CHANNELS,
    DomTextKey.CHANNEL_SINGULAR,
    DomTextKey.CHANNEL_PLURAL,
    DomTextKey.MOVIE_SINGULAR,
    DomTextKey.MOVIE_PLURAL,
    DomTextKey.SERIES_SINGULAR,
    DomTextKey.SERIES_PLURAL,
    DomTextKey.RADIO_SINGULAR,
    DomTextKey.RADIO_PLURAL,
)

/**
 * Built lazily on first use, this maps each language's translation of every deferred key back to
 * that key. Templates containing %s are skipped because a filled-in message never equals them
 * exactly. putIfAbsent keeps the key listed earlier in deferredKeys when two keys share a text in
 * some language, so reordering that list can change which key wins.
 */
private val deferredExactIndex: Map<String, DomTextKey> by lazy {
    val result = mutableMapOf<String, DomTextKey>()
    deferredKeys.forEach { key ->
        DomAppLanguage.entries.forEach { language ->
            val text = language.domText(key)
            if (!text.contains("%s")) result.putIfAbsent(text, key)
        }
    }
    result
}

/**
 * Maps the normalised translation of each French status phrase, in every language, back to the
 * French source so it can be passed through domTranslateRuntimeStatus again. Keys are normalised
 * here, so lookups must normalise the incoming text the same way; on a collision the earliest
 * language in enum order wins.
 */
private val deferredRuntimeIndex: Map<String, String> by lazy {
    val result = mutableMapOf<String, String>()
    listOf(
        "Chaînes déjà prêtes",
        "Chaînes prêtes",
        "Films déjà prêts",
        "Films prêts",
        "Séries déjà prêtes",
        "Séries prêtes",
        "Radios déjà prêtes",
        "Radios prêtes",
        "Chargement des films...",
        "Chargement des séries...",
        "Enregistrement local...",
        "Lecture de la liste M3U...",
        "Liste live préparée",
    ).forEach { source ->
        DomAppLanguage.entries.forEach { language ->
            result.putIfAbsent(domNormalizeNotice(source.domTranslateRuntimeStatus(language)), source)
        }
    }
    result
}

/**
 * French sentences that have no key of their own, each paired with the key whose text is shown in
 * other languages. Matching is exact, so punctuation such as the single ellipsis character must be
 * identical.
 */
private val deferredFrenchAliases = mapOf(
    "Synchronisation des chaînes en cours. Veuillez patienter." to DomTextKey.PREPARING_CHANNELS,
    "Synchronisation des films en cours. Veuillez patienter." to DomTextKey.LOADING_MOVIES,
    "Synchronisation des séries en cours. Veuillez patienter." to DomTextKey.LOADING_SERIES,
    "Synchronisation des radios en cours. Veuillez patienter." to DomTextKey.LOADING_RADIOS,
    "Synchronisation en cours. Veuillez patienter." to DomTextKey.REFRESHING,
    "Aucune chaîne disponible pour cette liste." to DomTextKey.LIVE_CATEGORIES_UNAVAILABLE,
    "Aucun film disponible pour cette liste." to DomTextKey.NO_MOVIES_AVAILABLE,
    "Aucune série disponible pour cette liste." to DomTextKey.NO_SERIES_AVAILABLE,
    "Aucune radio disponible pour cette liste." to DomTextKey.NO_RADIOS_AVAILABLE,
    "Aucun contenu disponible pour cette liste." to DomTextKey.NO_CONTENT_PREPARED,
    "Nouvelle tentative de synchronisation des chaînes…" to DomTextKey.PREPARING_CHANNELS,
    "Nouvelle tentative de synchronisation des films…" to DomTextKey.LOADING_MOVIES,
    "Nouvelle tentative de synchronisation des séries…" to DomTextKey.LOADING_SERIES,
    "Nouvelle tentative de synchronisation des radios…" to DomTextKey.LOADING_RADIOS,
    "Nouvelle tentative de synchronisation…" to DomTextKey.REFRESHING,
    "Aucune catégorie Live n'a été reçue du serveur." to DomTextKey.LIVE_CATEGORIES_UNAVAILABLE,
    "Aucune chaîne Live n'a été reçue du serveur." to DomTextKey.TEMPORARY_CHANNEL_LOAD_FAILURE,
    "Aucune chaîne n'a été reçue pendant l'actualisation." to DomTextKey.TEMPORARY_CHANNEL_LOAD_FAILURE,
    "Aucune catégorie Films n'a été reçue du serveur." to DomTextKey.NO_MOVIE_CATEGORY,
    "Aucun film n'a été reçu du serveur." to DomTextKey.NO_MOVIES_AVAILABLE,
    "Aucun film n'a été reçu pendant l'actualisation." to DomTextKey.NO_MOVIES_AVAILABLE,
    "Aucun film n'a pu être enregistré localement." to DomTextKey.NO_MOVIES_AVAILABLE,
    "Aucune série n'a été reçue du serveur." to DomTextKey.NO_SERIES_AVAILABLE,
    "Aucune série n'a été reçue pendant l'actualisation." to DomTextKey.NO_SERIES_AVAILABLE,
    "Aucune série n'a pu être enregistrée localement." to DomTextKey.NO_SERIES_AVAILABLE,
    "Aucune radio n'a été reçue du serveur." to DomTextKey.NO_RADIOS_AVAILABLE,
    "Aucune radio n'a été reçue pendant l'actualisation." to DomTextKey.NO_RADIOS_AVAILABLE,
    "Aucune radio n'a pu être préparée." to DomTextKey.NO_RADIOS_AVAILABLE,
    "Aucune section du catalogue n'a pu etre synchronisee." to DomTextKey.NO_CONTENT_PREPARED,
    "Synchronisation interrompue." to DomTextKey.UNKNOWN_REFRESH_ERROR,
    "Synchronisation des radios incomplète." to DomTextKey.NO_RADIOS_AVAILABLE,
    "Non disponible" to DomTextKey.NOT_AVAILABLE,
)

/**
 * Getters for the parental control strings that can be recognised. deferredParentIndex stores
 * positions in this list, and the same position is used to read the target-language value, so both
 * sides always refer to the same field.
 */
private val deferredParentFields = listOf<(ParentalControlStrings) -> String>(
    { it.invalidPin },
    { it.incorrectPin },
    { it.pinMismatch },
    { it.saveError },
    { it.storageError },
    { it.retryLater },
    { it.pinCreated },
    { it.pinChanged },
    { it.pinDeleted },
    { it.protectionEnabled },
    { it.protectionDisabled },
)

/**
 * For example, if a text equals the incorrectPin value in some language, it maps to index 1, and
 * translation then reads incorrectPin from the target language's strings. On a collision, the
 * earliest language and field win.
 */
private val deferredParentIndex: Map<String, Int> by lazy {
    val result = mutableMapOf<String, Int>()
    DomAppLanguage.entries.forEach { language ->
        val parent = parentalControlStrings(language)
        deferredParentFields.forEachIndexed { index, getter ->
            result.putIfAbsent(getter(parent), index)
        }
    }
    result
}

/**
 * AMERICAN_ENGLISH has no entry, so domDeferredUiText substitutes ENGLISH before calling getValue.
 * Any other language missing from this map would make that getValue throw.
 */
private val deferredNoExpiration = mapOf(
    DomAppLanguage.FRENCH to "Aucune expiration",
    DomAppLanguage.ENGLISH to "No expiration",
    DomAppLanguage.SPANISH to "Sin caducidad",
    DomAppLanguage.PORTUGUESE_PORTUGAL to "Sem validade limite",
    DomAppLanguage.PORTUGUESE_BRAZIL to "Sem expiração",
    DomAppLanguage.GERMAN to "Kein Ablaufdatum",
    DomAppLanguage.ITALIAN to "Nessuna scadenza",
    DomAppLanguage.TURKISH to "Süresiz",
    DomAppLanguage.DUTCH to "Geen vervaldatum",
    DomAppLanguage.RUSSIAN to "Без срока действия",
    DomAppLanguage.POLISH to "Bez daty wygaśnięcia",
    DomAppLanguage.ROMANIAN to "Fără expirare",
    DomAppLanguage.UKRAINIAN to "Без терміну дії",
    DomAppLanguage.GREEK to "Χωρίς λήξη",
    DomAppLanguage.SIMPLIFIED_CHINESE to "永不过期",
    DomAppLanguage.HINDI to "कोई समाप्ति नहीं",
    DomAppLanguage.INDONESIAN to "Tanpa kedaluwarsa",
    DomAppLanguage.VIETNAMESE to "Không hết hạn",
    DomAppLanguage.THAI to "ไม่มีวันหมดอายุ",
    DomAppLanguage.JAPANESE to "有効期限なし",
    DomAppLanguage.KOREAN to "만료 없음",
    DomAppLanguage.LINGALA to "Esukaka te",
    DomAppLanguage.SWAHILI to "Hakuna mwisho wa muda",
    DomAppLanguage.KITUBA to "Ke manaka ve",
)

/**
 * Translates a deferred message into the given language, or returns it unchanged
 * when it is not recognised.
 *
 * @param language The selected UI language.
 * @param source The message to translate.
 * @return A localized sentence suitable for direct display.
 */
fun domDeferredUiText(language: DomAppLanguage, source: String): String {
    // Branch order sets priority: when a text appears in several tables, the earliest branch
    // decides how it is translated.
    return when {
        // The test scans the map values, so a label in any language is recognised, and the result
        // is the label for the target language.
        source in deferredNoExpiration.values -> deferredNoExpiration.getValue(
            if (language == DomAppLanguage.AMERICAN_ENGLISH) {
                DomAppLanguage.ENGLISH
            } else {
                language
            },
        )
        deferredExactIndex[source] != null -> language.domText(deferredExactIndex.getValue(source))
        // domProgressNotice is evaluated twice, once as the test and once for the result.
        domProgressNotice(language, source) != null -> domProgressNotice(language, source).orEmpty()
        // The incoming text is normalised before lookup because the index keys were built from
        // normalised translations.
        deferredRuntimeIndex[domNormalizeNotice(source)] != null -> domNormalizeNotice(source).let {
            deferredRuntimeIndex.getValue(it).domTranslateRuntimeStatus(language)
        }
        deferredFrenchAliases[source] != null -> deferredFrenchAliases.getValue(source).let {
            // French keeps the alias sentence itself. Other languages get the mapped key's text,
            // which may be more general than the alias.
            if (language == DomAppLanguage.FRENCH) source else language.domText(it)
        }
        deferredParentIndex[source] != null -> deferredParentIndex.getValue(source).let { index ->
            deferredParentFields[index](parentalControlStrings(language))
        }
        else -> {
            // The fallback treats each language in enum order as the possible source language and
            // returns on the first pattern that matches.
            DomAppLanguage.entries.forEach { sourceLanguage ->
                val expirationParts = sourceLanguage.domText(DomTextKey.SUBSCRIPTION_EXPIRED_ON)
                    .split("%s")
                // Only a template with exactly one %s splits into two parts; a template without a
                // placeholder yields one part and is skipped for that language.
                if (expirationParts.size == 2) {
                    val prefix = expirationParts[0]
                    val suffix = expirationParts[1]
                    // The length check stops the prefix and suffix from overlapping. For a
                    // template of the form "A %s B", the source "A X B" passes and the text
                    // between them is "X".
                    if (
                        source.startsWith(prefix) &&
                        source.endsWith(suffix) &&
                        source.length >= prefix.length + suffix.length
                    ) {
                        // The extracted date text is inserted unchanged into the target template;
                        // it is not parsed or reformatted.
                        val date = source.substring(prefix.length, source.length - suffix.length)
                        return language.domText(DomTextKey.SUBSCRIPTION_EXPIRED_ON).replace("%s", date)
                    }
                }
                // A failure message is expected as the localised prefix, then " : ", then a
                // detail.
                val failurePrefix = "${sourceLanguage.domText(DomTextKey.PREPARATION_FAILED_PREFIX)} : "
                if (source.startsWith(failurePrefix)) {
                    val rawDetail = source.removePrefix(failurePrefix)
                    // The detail is translated only when it exactly matches a placeholder-free
                    // deferred text; otherwise it is kept raw.
                    val localizedDetail = deferredExactIndex[rawDetail]?.let(language::domText) ?: rawDetail
                    return "${language.domText(DomTextKey.PREPARATION_FAILED_PREFIX)} : $localizedDetail"
                }
                // Retry messages end with a countdown such as " 30 s."
                listOf(
                    sourceLanguage.domText(DomTextKey.PARENTAL_RETRY_LATER) to
                        language.domText(DomTextKey.PARENTAL_RETRY_LATER),
                    parentalControlStrings(sourceLanguage).retryLater to
                        parentalControlStrings(language).retryLater,
                ).forEach { (sourcePrefix, targetPrefix) ->
                    if (source.startsWith("$sourcePrefix ")) {
                        // The remainder keeps its leading space, so the regex must match the whole
                        // suffix. " 30 s." and " 30s." match, while " 30 sec." does not.
                        val suffix = source.removePrefix(sourcePrefix)
                        if (suffix.matches(Regex(" \\d+\\s*s\\."))) {
                            return targetPrefix + suffix
                        }
                    }
                }
            }
            // Unrecognised text is returned as given, so unknown or already-localised messages
            // still display.
            source
        }
    }
}

/**
 * Translates [source] into the language of the current [LocalDomLanguageController].
 *
 * @param source The message to display.
 */
@Composable
fun domDeferredUiText(source: String): String =
    domDeferredUiText(LocalDomLanguageController.current.language, source)

/**
 * Receiver form of the composable domDeferredUiText. It has its own JVM name because both forms
 * take one String on the JVM.
 */
@Composable
@JvmName("domDeferredUiTextOf")
fun String.domDeferredUiText(): String = domDeferredUiText(this)
