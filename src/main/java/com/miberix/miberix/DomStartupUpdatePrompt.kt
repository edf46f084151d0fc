/*
 * Turns a startup update prompt button label into display text for the app language, and pulls the
 * update manifest out of an update check result. The composable overload reads the current
 * language from LocalDomLanguageController and hands it to the plain overload. The plain overload
 * first maps AMERICAN_ENGLISH to ENGLISH, then looks up the label's text in a per-label table
 * keyed by language. The result helper returns a manifest only for an available update and null
 * for any other result.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

/**
 * Reads the language from `LocalDomLanguageController`, so it can only be called inside
 * composition.
 */
@Composable
fun domStartupUpdatePromptLabel(label: DomStartupUpdatePromptLabel): String =
    domStartupUpdatePromptLabel(LocalDomLanguageController.current.language, label)

/**
 * Takes the language as a parameter, so it can run outside composition and gives the same text for
 * the same inputs.
 */
fun domStartupUpdatePromptLabel(
    language: DomAppLanguage,
    label: DomStartupUpdatePromptLabel,
): String {
    // AMERICAN_ENGLISH reads the ENGLISH entries; for example, UPDATE_NOW with AMERICAN_ENGLISH
    // yields "UPDATE NOW" from the ENGLISH branch.
    val safeLanguage = when (language) {
        DomAppLanguage.AMERICAN_ENGLISH -> DomAppLanguage.ENGLISH
        else -> language
    }
    // Neither table has an else branch, so every DomAppLanguage value must be listed in both; a
    // new language fails to compile until both tables have an entry for it.
    return when (label) {
        DomStartupUpdatePromptLabel.UPDATE_NOW -> when (safeLanguage) {
            DomAppLanguage.ENGLISH -> "UPDATE NOW"
            DomAppLanguage.FRENCH -> "METTRE À JOUR"
            DomAppLanguage.SPANISH -> "ACTUALIZAR"
            // Both Portuguese variants share one text.
            DomAppLanguage.PORTUGUESE_PORTUGAL,
            DomAppLanguage.PORTUGUESE_BRAZIL -> "ATUALIZAR"
            DomAppLanguage.GERMAN -> "JETZT AKTUALISIEREN"
            DomAppLanguage.ITALIAN -> "AGGIORNA ORA"
            DomAppLanguage.TURKISH -> "ŞİMDİ GÜNCELLE"
            DomAppLanguage.DUTCH -> "NU BIJWERKEN"
            DomAppLanguage.RUSSIAN -> "ОБНОВИТЬ"
            DomAppLanguage.POLISH -> "AKTUALIZUJ TERAZ"
            DomAppLanguage.ROMANIAN -> "ACTUALIZEAZĂ ACUM"
            DomAppLanguage.UKRAINIAN -> "ОНОВИТИ ЗАРАЗ"
            DomAppLanguage.GREEK -> "ΕΝΗΜΕΡΩΣΗ ΤΩΡΑ"
            DomAppLanguage.SIMPLIFIED_CHINESE -> "立即更新"
            DomAppLanguage.HINDI -> "अभी अपडेट करें"
            DomAppLanguage.INDONESIAN -> "PERBARUI SEKARANG"
            DomAppLanguage.VIETNAMESE -> "CẬP NHẬT NGAY"
            DomAppLanguage.THAI -> "อัปเดตตอนนี้"
            DomAppLanguage.JAPANESE -> "今すぐ更新"
            DomAppLanguage.KOREAN -> "지금 업데이트"
            DomAppLanguage.LINGALA -> "BONGISA SIKOYO"
            DomAppLanguage.SWAHILI -> "SASISHA SASA"
            DomAppLanguage.KITUBA -> "TULA YA MPA NTANGU YAI"
            DomAppLanguage.AMERICAN_ENGLISH -> "UPDATE NOW"
        }
        DomStartupUpdatePromptLabel.LATER -> when (safeLanguage) {
            DomAppLanguage.ENGLISH -> "LATER"
            DomAppLanguage.FRENCH -> "PLUS TARD"
            DomAppLanguage.SPANISH -> "MÁS TARDE"
            DomAppLanguage.PORTUGUESE_PORTUGAL,
            DomAppLanguage.PORTUGUESE_BRAZIL -> "MAIS TARDE"
            DomAppLanguage.GERMAN -> "SPÄTER"
            DomAppLanguage.ITALIAN -> "PIÙ TARDI"
            DomAppLanguage.TURKISH -> "DAHA SONRA"
            DomAppLanguage.DUTCH -> "LATER"
            DomAppLanguage.RUSSIAN -> "ПОЗЖЕ"
            DomAppLanguage.POLISH -> "PÓŹNIEJ"
            DomAppLanguage.ROMANIAN -> "MAI TÂRZIU"
            DomAppLanguage.UKRAINIAN -> "ПІЗНІШЕ"
            DomAppLanguage.GREEK -> "ΑΡΓΟΤΕΡΑ"
            DomAppLanguage.SIMPLIFIED_CHINESE -> "稍后"
            DomAppLanguage.HINDI -> "बाद में"
            DomAppLanguage.INDONESIAN -> "NANTI"
            DomAppLanguage.VIETNAMESE -> "ĐỂ SAU"
            DomAppLanguage.THAI -> "ภายหลัง"
            DomAppLanguage.JAPANESE -> "後で"
            DomAppLanguage.KOREAN -> "나중에"
            DomAppLanguage.LINGALA -> "NA SIMA"
            DomAppLanguage.SWAHILI -> "BAADAYE"
            DomAppLanguage.KITUBA -> "NA NIMA"
            DomAppLanguage.AMERICAN_ENGLISH -> "LATER"
        }
    }
}

/**
 * A safe cast yields the manifest only for UpdateCheckResult.Available; any other result gives
 * null.
 */
fun startupUpdateAvailableOrNull(result: UpdateCheckResult): AppUpdateManifest? =
    (result as? UpdateCheckResult.Available)?.update
