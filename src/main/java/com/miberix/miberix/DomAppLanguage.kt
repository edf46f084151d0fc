/*
 * Defines the interface languages the app offers and converts between them and text or device
 * locales. Each entry carries a code to persist the choice, a label in its own language, a short
 * badge code and a Locale built from its tag. Saved or typed values are read back through
 * fromStoredValueOrNull, which tolerates case, surrounding spaces, underscores and several
 * English, French or native names, while fromStoredValue falls back to French.
 * fromSystemLocaleOrNull picks an entry from a device Locale and returns null for languages
 * outside the list.
 */
package com.miberix.miberix

import java.util.Locale

/**
 * storageCode is the value to persist: lowercased, each one is a key that fromStoredValueOrNull
 * maps back to the same entry, e.g. "zh-Hans" becomes "zh-hans". shortCode is not always the
 * storage code in capitals: American English uses "US", Brazilian Portuguese "BR" and Kituba "MK".
 */
enum class DomAppLanguage(
    val storageCode: String,
    val displayName: String,
    val shortCode: String,
    val locale: Locale,
) {
    FRENCH("fr", "Français", "FR", Locale.forLanguageTag("fr")),
    ENGLISH("en", "English", "EN", Locale.forLanguageTag("en")),
    AMERICAN_ENGLISH("en-US", "English (United States)", "US", Locale.forLanguageTag("en-US")),
    SPANISH("es", "Español", "ES", Locale.forLanguageTag("es")),
    PORTUGUESE_PORTUGAL("pt-PT", "Português (Portugal)", "PT", Locale.forLanguageTag("pt-PT")),
    PORTUGUESE_BRAZIL("pt-BR", "Português (Brasil)", "BR", Locale.forLanguageTag("pt-BR")),
    GERMAN("de", "Deutsch", "DE", Locale.forLanguageTag("de")),
    ITALIAN("it", "Italiano", "IT", Locale.forLanguageTag("it")),
    TURKISH("tr", "Türkçe", "TR", Locale.forLanguageTag("tr")),
    DUTCH("nl", "Nederlands", "NL", Locale.forLanguageTag("nl")),
    RUSSIAN("ru", "Русский", "RU", Locale.forLanguageTag("ru")),
    POLISH("pl", "Polski", "PL", Locale.forLanguageTag("pl")),
    ROMANIAN("ro", "Română", "RO", Locale.forLanguageTag("ro")),
    UKRAINIAN("uk", "Українська", "UK", Locale.forLanguageTag("uk")),
    GREEK("el", "Ελληνικά", "EL", Locale.forLanguageTag("el")),
    /**
     * The tag uses a script subtag rather than a country, so this Locale carries Hans as its
     * script and no country.
     */
    SIMPLIFIED_CHINESE("zh-Hans", "简体中文", "ZH", Locale.forLanguageTag("zh-Hans")),
    HINDI("hi", "हिन्दी", "HI", Locale.forLanguageTag("hi")),
    INDONESIAN("id", "Bahasa Indonesia", "ID", Locale.forLanguageTag("id")),
    VIETNAMESE("vi", "Tiếng Việt", "VI", Locale.forLanguageTag("vi")),
    THAI("th", "ไทย", "TH", Locale.forLanguageTag("th")),
    JAPANESE("ja", "日本語", "JA", Locale.forLanguageTag("ja")),
    KOREAN("ko", "한국어", "KO", Locale.forLanguageTag("ko")),
    LINGALA("ln", "Lingála", "LN", Locale.forLanguageTag("ln")),
    SWAHILI("sw", "Kiswahili", "SW", Locale.forLanguageTag("sw")),
    KITUBA("mkw", "Kituba", "MK", Locale.forLanguageTag("mkw")),
    ;

    companion object {
        /**
         * Input is normalized before matching: null becomes an empty string, which falls to the
         * else branch, and " pt_BR " turns into "pt-br", giving PORTUGUESE_BRAZIL. A bare "pt"
         * resolves to the Portugal variant, and "zh-cn" is accepted as simplified Chinese
         * alongside "zh-hans".
         */
        fun fromStoredValueOrNull(value: String?): DomAppLanguage? =
            when (value.orEmpty().trim().replace('_', '-').lowercase(Locale.ROOT)) {
                "fr", "french", "francais", "français" -> FRENCH
                "en", "english", "anglais" -> ENGLISH
                "en-us", "american english", "english (united states)", "english (us)", "anglais americain", "anglais américain" -> AMERICAN_ENGLISH
                "es", "spanish", "espanol", "español", "espagnol" -> SPANISH
                "pt", "pt-pt", "portuguese", "português (portugal)", "portugais", "portugues", "português" -> PORTUGUESE_PORTUGAL
                "pt-br", "portuguese (brazil)", "portugues (brasil)", "português (brasil)", "brazilian portuguese", "portugues brasileiro", "português brasileiro" -> PORTUGUESE_BRAZIL
                "de", "german", "deutsch", "allemand" -> GERMAN
                "it", "italian", "italiano", "italien" -> ITALIAN
                "tr", "turkish", "turkce", "türkçe", "turc" -> TURKISH
                "nl", "dutch", "nederlands", "néerlandais", "neerlandais" -> DUTCH
                "ru", "russian", "русский", "russe" -> RUSSIAN
                "pl", "polish", "polski", "polonais" -> POLISH
                "ro", "romanian", "română", "romana", "roumain" -> ROMANIAN
                "uk", "ukrainian", "українська", "украинский", "ukrainien" -> UKRAINIAN
                "el", "greek", "ελληνικά", "ελληνικα", "grec" -> GREEK
                "zh-cn", "zh-hans", "chinese (simplified)", "simplified chinese", "中文（简体）", "简体中文", "chinois simplifie", "chinois simplifié" -> SIMPLIFIED_CHINESE
                "hi", "hindi", "हिन्दी", "हिंदी" -> HINDI
                "id", "indonesian", "indonesien", "bahasa indonesia", "indonésien" -> INDONESIAN
                "vi", "vietnamese", "vietnamien", "tieng viet", "tiếng việt" -> VIETNAMESE
                "th", "thai", "ไทย", "thailandais", "thaï" -> THAI
                "ja", "japanese", "japonais", "日本語" -> JAPANESE
                "ko", "korean", "kor\u00e9en", "coreen", "한국어" -> KOREAN
                "ln", "lingala", "lingála" -> LINGALA
                "sw", "swahili", "kiswahili" -> SWAHILI
                "mkw", "kituba", "kikongo ya leta", "munukutuba" -> KITUBA
                else -> null
            }

        /**
         * Null, blank or unrecognized input yields FRENCH, so callers always get a language.
         */
        fun fromStoredValue(value: String?): DomAppLanguage =
            fromStoredValueOrNull(value) ?: FRENCH

        /**
         * Only the language subtag decides, except for English, Portuguese and Chinese: en with
         * country US gives AMERICAN_ENGLISH while en-GB gives ENGLISH, and pt-BR gives Brazil
         * while pt-AO gives Portugal. Chinese maps only when the script is Hans or the country is
         * CN or SG, so zh-TW returns null. "in" is the older Java code for Indonesian.
         */
        fun fromSystemLocaleOrNull(locale: Locale): DomAppLanguage? =
            when (locale.language.lowercase(Locale.ROOT)) {
                "fr" -> FRENCH
                "en" -> if (locale.country.equals("US", ignoreCase = true)) AMERICAN_ENGLISH else ENGLISH
                "es" -> SPANISH
                "pt" -> if (locale.country.equals("BR", ignoreCase = true)) PORTUGUESE_BRAZIL else PORTUGUESE_PORTUGAL
                "de" -> GERMAN
                "it" -> ITALIAN
                "tr" -> TURKISH
                "nl" -> DUTCH
                "ru" -> RUSSIAN
                "pl" -> POLISH
                "ro" -> ROMANIAN
                "uk" -> UKRAINIAN
                "el" -> GREEK
                "zh" -> if (locale.script.equals("Hans", ignoreCase = true) || locale.country.equals("CN", ignoreCase = true) || locale.country.equals("SG", ignoreCase = true)) SIMPLIFIED_CHINESE else null
                "hi" -> HINDI
                "id", "in" -> INDONESIAN
                "vi" -> VIETNAMESE
                "th" -> THAI
                "ja" -> JAPANESE
                "ko" -> KOREAN
                "ln" -> LINGALA
                "sw" -> SWAHILI
                "mkw" -> KITUBA
                else -> null
            }
    }
}
