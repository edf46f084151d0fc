/*
 * Supplies localized accessibility labels, plus a message for when no browser is available, for
 * each app language. At initialization, accessibilityRow turns each language's positional list of
 * labels into a map keyed by DomAccessibilityTextKey. The plain domAccessibilityText looks up one
 * label for a language and key, and uses the English row for American English. The composable
 * overload takes the language from the controller in LocalDomLanguageController and delegates to
 * the plain one. Adding a key means adding a label at the same position in every row; otherwise
 * the size check fails when the table is built.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

/**
 * Built once, when the file's top-level properties are initialized, which happens on the first
 * call to either domAccessibilityText. If any row fails its size check, that first call surfaces
 * the error as an ExceptionInInitializerError rather than a plain IllegalArgumentException. Each
 * row must list its five labels in key order: open seasons, close seasons, show password, hide
 * password, no browser.
 */
private val accessibilityTranslations: Map<DomAppLanguage, Map<DomAccessibilityTextKey, String>> = mapOf(
    DomAppLanguage.FRENCH to accessibilityRow(
        "Ouvrir la liste des saisons", "Fermer la liste des saisons", "Afficher le mot de passe", "Masquer le mot de passe",
        "Aucun navigateur disponible. Ouvrez tvapp.example/activer sur votre téléphone ou ordinateur."
    ),
    DomAppLanguage.ENGLISH to accessibilityRow(
        "Open season list", "Close season list", "Show password", "Hide password",
        "No browser available. Open tvapp.example/activer on your phone or computer."
    ),
    DomAppLanguage.SPANISH to accessibilityRow(
        "Abrir la lista de temporadas", "Cerrar la lista de temporadas", "Mostrar contraseña", "Ocultar contraseña",
        "No hay navegador disponible. Abra tvapp.example/activer en su teléfono u ordenador."
    ),
    DomAppLanguage.PORTUGUESE_PORTUGAL to accessibilityRow(
        "Abrir a lista de temporadas", "Fechar a lista de temporadas", "Mostrar palavra-passe", "Ocultar palavra-passe",
        "Não há navegador disponível. Abra tvapp.example/activer no seu telemóvel ou computador."
    ),
    DomAppLanguage.PORTUGUESE_BRAZIL to accessibilityRow(
        "Abrir a lista de temporadas", "Fechar a lista de temporadas", "Mostrar senha", "Ocultar senha",
        "Nenhum navegador disponível. Abra tvapp.example/activer no seu celular ou computador."
    ),
    DomAppLanguage.GERMAN to accessibilityRow(
        "Saisonliste öffnen", "Saisonliste schließen", "Passwort anzeigen", "Passwort verbergen",
        "Kein Browser verfügbar. Öffnen Sie tvapp.example/activer auf Ihrem Telefon oder Computer."
    ),
    DomAppLanguage.ITALIAN to accessibilityRow(
        "Apri elenco stagioni", "Chiudi elenco stagioni", "Mostra password", "Nascondi password",
        "Nessun browser disponibile. Apri tvapp.example/activer sul tuo telefono o computer."
    ),
    DomAppLanguage.TURKISH to accessibilityRow(
        "Sezon listesini aç", "Sezon listesini kapat", "Parolayı göster", "Parolayı gizle",
        "Kullanılabilir tarayıcı yok. Telefonunuzda veya bilgisayarınızda tvapp.example/activer adresini açın."
    ),
    DomAppLanguage.DUTCH to accessibilityRow(
        "Seizoenslijst openen", "Seizoenslijst sluiten", "Wachtwoord tonen", "Wachtwoord verbergen",
        "Geen browser beschikbaar. Open tvapp.example/activer op uw telefoon of computer."
    ),
    DomAppLanguage.RUSSIAN to accessibilityRow(
        "Открыть список сезонов", "Закрыть список сезонов", "Показать пароль", "Скрыть пароль",
        "Браузер недоступен. Откройте tvapp.example/activer на телефоне или компьютере."
    ),
    DomAppLanguage.POLISH to accessibilityRow(
        "Otwórz listę sezonów", "Zamknij listę sezonów", "Pokaż hasło", "Ukryj hasło",
        "Brak dostępnej przeglądarki. Otwórz tvapp.example/activer na telefonie lub komputerze."
    ),
    DomAppLanguage.ROMANIAN to accessibilityRow(
        "Deschide lista sezoanelor", "Închide lista sezoanelor", "Afișează parola", "Ascunde parola",
        "Nu există niciun browser disponibil. Deschideți tvapp.example/activer pe telefon sau computer."
    ),
    DomAppLanguage.UKRAINIAN to accessibilityRow(
        "Відкрити список сезонів", "Закрити список сезонів", "Показати пароль", "Приховати пароль",
        "Браузер недоступний. Відкрийте tvapp.example/activer на телефоні або комп’ютері."
    ),
    DomAppLanguage.GREEK to accessibilityRow(
        "Άνοιγμα λίστας σεζόν", "Κλείσιμο λίστας σεζόν", "Εμφάνιση κωδικού", "Απόκρυψη κωδικού",
        "Δεν υπάρχει διαθέσιμο πρόγραμμα περιήγησης. Ανοίξτε το tvapp.example/activer στο τηλέφωνο ή τον υπολογιστή σας."
    ),
    DomAppLanguage.SIMPLIFIED_CHINESE to accessibilityRow(
        "打开季列表", "关闭季列表", "显示密码", "隐藏密码",
        "没有可用的浏览器。请在手机或电脑上打开 tvapp.example/activer。"
    ),
    DomAppLanguage.HINDI to accessibilityRow(
        "सीज़न सूची खोलें", "सीज़न सूची बंद करें", "पासवर्ड दिखाएँ", "पासवर्ड छिपाएँ",
        "कोई ब्राउज़र उपलब्ध नहीं है। अपने फ़ोन या कंप्यूटर पर tvapp.example/activer खोलें।"
    ),
    DomAppLanguage.INDONESIAN to accessibilityRow(
        "Buka daftar musim", "Tutup daftar musim", "Tampilkan kata sandi", "Sembunyikan kata sandi",
        "Tidak ada peramban yang tersedia. Buka tvapp.example/activer di ponsel atau komputer Anda."
    ),
    DomAppLanguage.VIETNAMESE to accessibilityRow(
        "Mở danh sách mùa", "Đóng danh sách mùa", "Hiển thị mật khẩu", "Ẩn mật khẩu",
        "Không có trình duyệt khả dụng. Hãy mở tvapp.example/activer trên điện thoại hoặc máy tính của bạn."
    ),
    DomAppLanguage.THAI to accessibilityRow(
        "เปิดรายการซีซัน", "ปิดรายการซีซัน", "แสดงรหัสผ่าน", "ซ่อนรหัสผ่าน",
        "ไม่มีเบราว์เซอร์ที่ใช้งานได้ โปรดเปิด tvapp.example/activer บนโทรศัพท์หรือคอมพิวเตอร์ของคุณ"
    ),
    DomAppLanguage.JAPANESE to accessibilityRow(
        "シーズン一覧を開く", "シーズン一覧を閉じる", "パスワードを表示", "パスワードを非表示",
        "利用可能なブラウザがありません。電話またはコンピューターで tvapp.example/activer を開いてください。"
    ),
    DomAppLanguage.KOREAN to accessibilityRow(
        "시즌 목록 열기", "시즌 목록 닫기", "비밀번호 표시", "비밀번호 숨기기",
        "사용 가능한 브라우저가 없습니다. 휴대전화 또는 컴퓨터에서 tvapp.example/activer를 여세요."
    ),
    DomAppLanguage.LINGALA to accessibilityRow(
        "Fungola liste ya saisons", "Kanga liste ya saisons", "Lakisa mot de passe", "Bomba mot de passe",
        "Navigateur ezali te. Fungola tvapp.example/activer na telefone to ordinateur na yo."
    ),
    DomAppLanguage.SWAHILI to accessibilityRow(
        "Fungua orodha ya misimu", "Funga orodha ya misimu", "Onyesha nenosiri", "Ficha nenosiri",
        "Hakuna kivinjari kinachopatikana. Fungua tvapp.example/activer kwenye simu au kompyuta yako."
    ),
    DomAppLanguage.KITUBA to accessibilityRow(
        "Fungula liste ya saisons", "Kanga liste ya saisons", "Monisa mot de passe", "Bumba mot de passe",
        "Navigateur kele ve. Fungula tvapp.example/activer na telefone to ordinateur na nge."
    ),
)

// Labels are given in the declaration order of DomAccessibilityTextKey.
private fun accessibilityRow(
    vararg labels: String,
): Map<DomAccessibilityTextKey, String> {
    // Without this guard, zip would quietly cut to the shorter side. For example, a row of four
    // labels against five keys would lose NO_BROWSER_AVAILABLE, and the failure would only show up
    // later as a missing-key lookup. With the guard, that row throws IllegalArgumentException
    // instead.
    require(labels.size == DomAccessibilityTextKey.entries.size)
    // Pairs labels with keys by position. With five labels, the first maps to OPEN_SEASONS_LIST
    // and the fifth to NO_BROWSER_AVAILABLE. Enum entries are distinct, so toMap never overwrites
    // a pair.
    return DomAccessibilityTextKey.entries.zip(labels.toList()).toMap()
}

/**
 * Returns the label for a language and key without needing composition, so it can also be called
 * outside composables.
 */
fun domAccessibilityText(language: DomAppLanguage, key: DomAccessibilityTextKey): String {
    // American English has no row of its own in the table, so it is looked up under the English
    // row.
    val normalized = if (language == DomAppLanguage.AMERICAN_ENGLISH) DomAppLanguage.ENGLISH else language
    // A language without a row makes the first getValue throw NoSuchElementException instead of
    // returning null. The second lookup cannot miss for a listed language, because every row was
    // checked to hold one label per key.
    return accessibilityTranslations.getValue(normalized).getValue(key)
}

@Composable
fun domAccessibilityText(key: DomAccessibilityTextKey): String {
    // Uses whichever controller the nearest provider of LocalDomLanguageController supplies at
    // this point in the composition.
    val controller = LocalDomLanguageController.current
    // Delegates so that both overloads share the same American English mapping and lookup.
    return domAccessibilityText(controller.language, key)
}
