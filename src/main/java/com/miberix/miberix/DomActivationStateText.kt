/*
 * Returns the label for an activation state in a given language. The function picks that
 * language's three-item list and indexes it by the key's ordinal. AMERICAN_ENGLISH is turned into
 * ENGLISH before the when, so both share one list. Lookup is by position, so every list must
 * follow the enum's declared order. Adding or reordering a key without changing every list would
 * show the wrong labels or throw IndexOutOfBoundsException.
 */
package com.miberix.miberix

// Each list is indexed by DomActivationStateKey.ordinal.
fun domActivationStateText(
    language: DomAppLanguage,
    key: DomActivationStateKey,
): String = when (if (language == DomAppLanguage.AMERICAN_ENGLISH) DomAppLanguage.ENGLISH else language) {
    // The order is PAYMENT_REQUIRED, CODE_CANCELLED, ACCESS_BLOCKED. For example, CODE_CANCELLED
    // has ordinal 1 and gives "Code annulé". These French labels equal the French source strings
    // that domActivationUiText matches in its first table.
    DomAppLanguage.FRENCH -> listOf(
        "Paiement requis",
        "Code annulé",
        "Accès bloqué",
    )
    // This list also serves AMERICAN_ENGLISH, because of the normalization in the when subject.
    DomAppLanguage.ENGLISH -> listOf(
        "Payment required",
        "Code cancelled",
        "Access blocked",
    )
    DomAppLanguage.SPANISH -> listOf(
        "Pago requerido",
        "Código cancelado",
        "Acceso bloqueado",
    )
    // The text matches PORTUGUESE_BRAZIL, but each enum constant still needs its own branch,
    // because the when is an expression with no else and must be exhaustive.
    DomAppLanguage.PORTUGUESE_PORTUGAL -> listOf(
        "Pagamento necessário",
        "Código cancelado",
        "Acesso bloqueado",
    )
    DomAppLanguage.PORTUGUESE_BRAZIL -> listOf(
        "Pagamento necessário",
        "Código cancelado",
        "Acesso bloqueado",
    )
    DomAppLanguage.GERMAN -> listOf(
        "Zahlung erforderlich",
        "Code abgebrochen",
        "Zugriff gesperrt",
    )
    DomAppLanguage.ITALIAN -> listOf(
        "Pagamento richiesto",
        "Codice annullato",
        "Accesso bloccato",
    )
    DomAppLanguage.TURKISH -> listOf(
        "Ödeme gerekli",
        "Kod iptal edildi",
        "Erişim engellendi",
    )
    DomAppLanguage.DUTCH -> listOf(
        "Betaling vereist",
        "Code geannuleerd",
        "Toegang geblokkeerd",
    )
    DomAppLanguage.RUSSIAN -> listOf(
        "Требуется оплата",
        "Код отменён",
        "Доступ заблокирован",
    )
    DomAppLanguage.POLISH -> listOf(
        "Wymagana płatność",
        "Kod anulowany",
        "Dostęp zablokowany",
    )
    DomAppLanguage.ROMANIAN -> listOf(
        "Plată necesară",
        "Cod anulat",
        "Acces blocat",
    )
    DomAppLanguage.UKRAINIAN -> listOf(
        "Потрібна оплата",
        "Код скасовано",
        "Доступ заблоковано",
    )
    DomAppLanguage.GREEK -> listOf(
        "Απαιτείται πληρωμή",
        "Ο κωδικός ακυρώθηκε",
        "Η πρόσβαση αποκλείστηκε",
    )
    DomAppLanguage.SIMPLIFIED_CHINESE -> listOf(
        "需要付款",
        "代码已取消",
        "访问已被阻止",
    )
    DomAppLanguage.HINDI -> listOf(
        "भुगतान आवश्यक है",
        "कोड रद्द कर दिया गया",
        "पहुंच अवरुद्ध है",
    )
    DomAppLanguage.INDONESIAN -> listOf(
        "Pembayaran diperlukan",
        "Kode dibatalkan",
        "Akses diblokir",
    )
    DomAppLanguage.VIETNAMESE -> listOf(
        "Yêu cầu thanh toán",
        "Mã đã hủy",
        "Quyền truy cập bị chặn",
    )
    DomAppLanguage.THAI -> listOf(
        "ต้องชำระเงิน",
        "รหัสถูกยกเลิก",
        "การเข้าถึงถูกบล็อก",
    )
    DomAppLanguage.JAPANESE -> listOf(
        "支払いが必要です",
        "コードはキャンセルされました",
        "アクセスがブロックされました",
    )
    DomAppLanguage.KOREAN -> listOf(
        "결제가 필요합니다",
        "코드가 취소되었습니다",
        "접근이 차단되었습니다",
    )
    DomAppLanguage.LINGALA -> listOf(
        "Lifuta esengeli",
        "Kode eboyami",
        "Bokoti ekangami",
    )
    DomAppLanguage.SWAHILI -> listOf(
        "Malipo yanahitajika",
        "Msimbo umeghairiwa",
        "Ufikiaji umezuiwa",
    )
    DomAppLanguage.KITUBA -> listOf(
        "Mfutu kele mfunu",
        "Kode kele kufuta",
        "Nzila ya kota kele kukanga",
    )
    // The branch can't be reached after the normalization and exists only to make the when
    // exhaustive. If the normalization were removed, error would throw IllegalStateException here.
    DomAppLanguage.AMERICAN_ENGLISH -> error("normalized above")
}[key.ordinal]
