/*
 * Supplies translated help-screen and licence-label strings for each supported language. A private
 * table maps every language to a full set of help texts, built row by row with a size check.
 * `domHelpText` looks a text up in that table. `domAccountLicenseLabel` turns a French licence
 * label into the chosen language, trying three routes in order: the help table, the shared
 * `domText` keys, and finally `domDeferredUiText`. Each public function has a `@Composable` twin
 * that takes the language from `LocalDomLanguageController` instead of a parameter.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

/**
 * Pairs the given strings with `DomHelpTextKey` entries by position, so the first string belongs
 * to the first declared enum entry, and so on. Arguments must therefore follow the enum's
 * declaration order exactly; a swapped pair would attach text to the wrong key without any error.
 */
private fun helpRow(vararg values: String): Map<DomHelpTextKey, String> {
    // Every row below passes fourteen strings, so the enum must have exactly fourteen entries.
    // Adding, removing or reordering a key requires editing every row. A size mismatch throws
    // `IllegalArgumentException` while `helpRows` is being built, which happens on first access to
    // this file's top-level state, and it surfaces there as an initializer error rather than at
    // the call site.
    require(values.size == DomHelpTextKey.entries.size)
    // The `require` above guarantees equal lengths, so `zip` never silently drops a trailing key
    // or value, and each resulting map holds a value for every key.
    return DomHelpTextKey.entries.zip(values.toList()).toMap()
}

/**
 * Lookup table from language to its complete help-text map. `AMERICAN_ENGLISH` has no row here;
 * `domHelpText` redirects it to `ENGLISH`. The licence values in the French row ("Licence à vie",
 * "Permanente", "Annuelle") are the exact literals that `domAccountLicenseLabel` matches, so
 * editing those French strings without updating that `when` would break the match.
 */
private val helpRows = mapOf(
    DomAppLanguage.FRENCH to helpRow("Messages officiels DF PLAYER PRO", "Aucun message", "Les informations de l'administrateur appara\u00eetront ici.", "Nouveau", "URL trop longue ?  COMMENT FAIRE ?", "CR\u00c9ER UN LIEN COURT", "Service externe recommand\u00e9 : TinyURL", "1. Sur votre t\u00e9l\u00e9phone, ouvrez tinyurl.com.\n2. Collez votre URL M3U compl\u00e8te.\n3. G\u00e9n\u00e9rez le lien court.\n4. Recopiez le lien obtenu dans DF PLAYER PRO.", "Attention : ne partagez jamais ce lien. Il peut contenir les identifiants de votre liste.", "Licence \u00e0 vie", "Abonnement", "Utilisez le QR ou le code TV", "Permanente", "Annuelle"),
    DomAppLanguage.ENGLISH to helpRow("Official DF PLAYER PRO messages", "No messages", "Information from the administrator will appear here.", "New", "URL too long?  HOW TO PROCEED?", "CREATE A SHORT LINK", "Recommended external service: TinyURL", "1. On your phone, open tinyurl.com.\n2. Paste your complete M3U URL.\n3. Generate the short link.\n4. Copy the resulting link into DF PLAYER PRO.", "Warning: never share this link. It may contain your playlist credentials.", "Lifetime license", "Subscription", "Use the QR code or TV code", "Permanent", "Annual"),
    DomAppLanguage.SPANISH to helpRow("Mensajes oficiales de DF PLAYER PRO", "Sin mensajes", "La informaci\u00f3n del administrador aparecer\u00e1 aqu\u00ed.", "Nuevo", "\u00bfURL demasiado larga?  \u00bfC\u00d3MO HACERLO?", "CREAR UN ENLACE CORTO", "Servicio externo recomendado: TinyURL", "1. Abre tinyurl.com en tu tel\u00e9fono.\n2. Pega tu URL M3U completa.\n3. Genera el enlace corto.\n4. Copia el enlace obtenido en DF PLAYER PRO.", "Atenci\u00f3n: nunca compartas este enlace. Puede contener las credenciales de tu lista.", "Licencia de por vida", "Suscripci\u00f3n", "Usa el QR o el c\u00f3digo TV", "Permanente", "Anual"),
    DomAppLanguage.PORTUGUESE_PORTUGAL to helpRow("Mensagens oficiais DF PLAYER PRO", "Sem mensagens", "As informa\u00e7\u00f5es do administrador aparecer\u00e3o aqui.", "Novo", "URL demasiado longo?  COMO FAZER?", "CRIAR UMA LIGA\u00c7\u00c3O CURTA", "Servi\u00e7o externo recomendado: TinyURL", "1. No telem\u00f3vel, abra tinyurl.com.\n2. Cole o seu URL M3U completo.\n3. Gere a liga\u00e7\u00e3o curta.\n4. Copie a liga\u00e7\u00e3o obtida para DF PLAYER PRO.", "Aten\u00e7\u00e3o: nunca partilhe esta liga\u00e7\u00e3o. Pode conter as credenciais da sua lista.", "Licen\u00e7a vital\u00edcia", "Subscri\u00e7\u00e3o", "Use o QR ou o c\u00f3digo TV", "Permanente", "Anual"),
    DomAppLanguage.PORTUGUESE_BRAZIL to helpRow("Mensagens oficiais DF PLAYER PRO", "Nenhuma mensagem", "As informa\u00e7\u00f5es do administrador aparecer\u00e3o aqui.", "Novo", "URL muito longa?  COMO FAZER?", "CRIAR UM LINK CURTO", "Servi\u00e7o externo recomendado: TinyURL", "1. No celular, abra tinyurl.com.\n2. Cole sua URL M3U completa.\n3. Gere o link curto.\n4. Copie o link obtido para DF PLAYER PRO.", "Aten\u00e7\u00e3o: nunca compartilhe este link. Ele pode conter as credenciais da sua lista.", "Licen\u00e7a vital\u00edcia", "Assinatura", "Use o QR ou o c\u00f3digo TV", "Permanente", "Anual"),
    DomAppLanguage.GERMAN to helpRow("Offizielle DF PLAYER PRO-Mitteilungen", "Keine Mitteilungen", "Informationen des Administrators erscheinen hier.", "Neu", "URL zu lang?  SO GEHT'S", "KURZLINK ERSTELLEN", "Empfohlener externer Dienst: TinyURL", "1. \u00d6ffne tinyurl.com auf deinem Telefon.\n2. F\u00fcge deine vollst\u00e4ndige M3U-URL ein.\n3. Erstelle den Kurzlink.\n4. Kopiere den erhaltenen Link in DF PLAYER PRO.", "Achtung: Teile diesen Link niemals. Er kann die Zugangsdaten deiner Playlist enthalten.", "Lebenslange Lizenz", "Abonnement", "QR- oder TV-Code verwenden", "Dauerhaft", "J\u00e4hrlich"),
    DomAppLanguage.ITALIAN to helpRow("Messaggi ufficiali DF PLAYER PRO", "Nessun messaggio", "Le informazioni dell'amministratore appariranno qui.", "Nuovo", "URL troppo lungo?  COME FARE?", "CREA UN LINK BREVE", "Servizio esterno consigliato: TinyURL", "1. Sul telefono, apri tinyurl.com.\n2. Incolla l'URL M3U completo.\n3. Genera il link breve.\n4. Copia il link ottenuto in DF PLAYER PRO.", "Attenzione: non condividere mai questo link. Potrebbe contenere le credenziali della tua lista.", "Licenza a vita", "Abbonamento", "Usa il QR o il codice TV", "Permanente", "Annuale"),
    DomAppLanguage.TURKISH to helpRow("Resmî DF PLAYER PRO mesajları", "Mesaj yok", "Yöneticinin bilgileri burada görünecek.", "Yeni", "URL çok mu uzun?  NASIL YAPILIR?", "KISA BAĞLANTI OLUŞTUR", "Önerilen harici hizmet: TinyURL", "1. Telefonunuzda tinyurl.com adresini açın.\n2. M3U URL'nizin tamamını yapıştırın.\n3. Kısa bağlantıyı oluşturun.\n4. Oluşan bağlantıyı DF PLAYER PRO'ya kopyalayın.", "Uyarı: Bu bağlantıyı asla paylaşmayın. Listenizin giriş bilgilerini içerebilir.", "Ömür boyu lisans", "Abonelik", "QR veya TV kodunu kullanın", "Kalıcı", "Yıllık"),
    DomAppLanguage.DUTCH to helpRow("Officiële DF PLAYER PRO-berichten", "Geen berichten", "Informatie van de beheerder verschijnt hier.", "Nieuw", "URL te lang?  HOE WERKT HET?", "KORTE LINK MAKEN", "Aanbevolen externe dienst: TinyURL", "1. Open tinyurl.com op je telefoon.\n2. Plak je volledige M3U-URL.\n3. Maak de korte link.\n4. Kopieer de verkregen link naar DF PLAYER PRO.", "Let op: deel deze link nooit. Hij kan de inloggegevens van je playlist bevatten.", "Levenslange licentie", "Abonnement", "Gebruik de QR- of TV-code", "Permanent", "Jaarlijks"),
    DomAppLanguage.RUSSIAN to helpRow("Официальные сообщения DF PLAYER PRO", "Нет сообщений", "Здесь появится информация администратора.", "Новое", "СЛИШКОМ ДЛИННЫЙ URL?  ЧТО ДЕЛАТЬ?", "СОЗДАТЬ КОРОТКУЮ ССЫЛКУ", "Рекомендуемый внешний сервис: TinyURL", "1. Откройте tinyurl.com на телефоне.\n2. Вставьте полный URL M3U.\n3. Создайте короткую ссылку.\n4. Скопируйте полученную ссылку в DF PLAYER PRO.", "Внимание: никогда не делитесь этой ссылкой. Она может содержать данные доступа к плейлисту.", "Пожизненная лицензия", "Подписка", "Используйте QR-код или код TV", "Постоянная", "Годовая"),
    DomAppLanguage.POLISH to helpRow("Oficjalne wiadomości DF PLAYER PRO", "Brak wiadomości", "Tutaj pojawią się informacje administratora.", "Nowe", "URL jest za długi?  CO ZROBIĆ?", "UTWÓRZ KRÓTKI LINK", "Zalecana usługa zewnętrzna: TinyURL", "1. Otwórz tinyurl.com na telefonie.\n2. Wklej pełny adres URL M3U.\n3. Wygeneruj krótki link.\n4. Skopiuj otrzymany link do DF PLAYER PRO.", "Uwaga: nigdy nie udostępniaj tego linku. Może zawierać dane logowania do listy.", "Licencja dożywotnia", "Subskrypcja", "Użyj kodu QR lub kodu TV", "Stała", "Roczna"),
    DomAppLanguage.ROMANIAN to helpRow("Mesaje oficiale DF PLAYER PRO", "Niciun mesaj", "Informațiile administratorului vor apărea aici.", "Nou", "URL prea lung?  CUM PROCEDEZI?", "CREEAZĂ UN LINK SCURT", "Serviciu extern recomandat: TinyURL", "1. Deschide tinyurl.com pe telefon.\n2. Lipește URL-ul M3U complet.\n3. Generează linkul scurt.\n4. Copiază linkul obținut în DF PLAYER PRO.", "Atenție: nu distribui niciodată acest link. Poate conține datele de acces ale listei.", "Licență pe viață", "Abonament", "Folosește QR-ul sau codul TV", "Permanentă", "Anuală"),
    DomAppLanguage.UKRAINIAN to helpRow("Офіційні повідомлення DF PLAYER PRO", "Немає повідомлень", "Тут з'явиться інформація адміністратора.", "Нове", "URL ЗАНАДТО ДОВГИЙ?  ЩО РОБИТИ?", "СТВОРИТИ КОРОТКЕ ПОСИЛАННЯ", "Рекомендований зовнішній сервіс: TinyURL", "1. Відкрийте tinyurl.com на телефоні.\n2. Вставте повну URL-адресу M3U.\n3. Створіть коротке посилання.\n4. Скопіюйте отримане посилання в DF PLAYER PRO.", "Увага: ніколи не діліться цим посиланням. Воно може містити облікові дані плейлиста.", "Довічна ліцензія", "Підписка", "Використайте QR-код або код TV", "Постійна", "Річна"),
    DomAppLanguage.GREEK to helpRow("Επίσημα μηνύματα DF PLAYER PRO", "Κανένα μήνυμα", "Οι πληροφορίες του διαχειριστή θα εμφανιστούν εδώ.", "Νέο", "Πολύ μεγάλο URL;  ΤΙ ΝΑ ΚΑΝΕΤΕ;", "ΔΗΜΙΟΥΡΓΙΑ ΣΥΝΤΟΜΟΥ ΣΥΝΔΕΣΜΟΥ", "Προτεινόμενη εξωτερική υπηρεσία: TinyURL", "1. Ανοίξτε το tinyurl.com στο τηλέφωνο.\n2. Επικολλήστε ολόκληρο το URL M3U.\n3. Δημιουργήστε τον σύντομο σύνδεσμο.\n4. Αντιγράψτε τον σύνδεσμο στο DF PLAYER PRO.", "Προσοχή: μην κοινοποιείτε ποτέ αυτόν τον σύνδεσμο. Μπορεί να περιέχει τα στοιχεία πρόσβασης της λίστας σας.", "Ισόβια άδεια", "Συνδρομή", "Χρησιμοποιήστε το QR ή τον κωδικό TV", "Μόνιμη", "Ετήσια"),
    DomAppLanguage.SIMPLIFIED_CHINESE to helpRow("DF PLAYER PRO 官方消息", "暂无消息", "管理员的信息将显示在这里。", "新", "网址太长？如何操作？", "创建短链接", "推荐的外部服务：TinyURL", "1. 在手机上打开 tinyurl.com。\n2. 粘贴完整的 M3U 网址。\n3. 生成短链接。\n4. 将生成的链接复制到 DF PLAYER PRO。", "注意：切勿分享此链接。它可能包含播放列表的登录凭据。", "终身许可", "订阅", "使用二维码或电视代码", "永久", "年度"),
    DomAppLanguage.HINDI to helpRow("DF PLAYER PRO के आधिकारिक संदेश", "कोई संदेश नहीं", "प्रशासक की जानकारी यहाँ दिखाई देगी।", "नया", "URL बहुत लंबा है? कैसे करें?", "\u091b\u094b\u091f\u093e \u0932\u093f\u0902\u0915 \u092c\u0928\u093e\u090f\u0901", "सुझाई गई बाहरी सेवा: TinyURL", "1. \u092b\u093c\u094b\u0928 \u092a\u0930 tinyurl.com \u0916\u094b\u0932\u0947\u0902\u0964\n2. \u0905\u092a\u0928\u093e \u092a\u0942\u0930\u093e M3U URL \u092a\u0947\u0938\u094d\u091f \u0915\u0930\u0947\u0902\u0964\n3. \u091b\u094b\u091f\u093e \u0932\u093f\u0902\u0915 \u092c\u0928\u093e\u090f\u0901\u0964\n4. \u092a\u094d\u0930\u093e\u092a\u094d\u0924 \u0932\u093f\u0902\u0915 DF PLAYER PRO \u092e\u0947\u0902 \u0915\u0949\u092a\u0940 \u0915\u0930\u0947\u0902\u0964", "चेतावनी: यह लिंक कभी साझा न करें। इसमें आपकी प्लेलिस्ट की लॉगिन जानकारी हो सकती है।", "आजीवन लाइसेंस", "सदस्यता", "QR या TV कोड का उपयोग करें", "स्थायी", "वार्षिक"),
    DomAppLanguage.INDONESIAN to helpRow("Pesan resmi DF PLAYER PRO", "Tidak ada pesan", "Informasi administrator akan muncul di sini.", "Baru", "URL terlalu panjang?  BAGAIMANA CARANYA?", "BUAT TAUTAN PENDEK", "Layanan eksternal yang disarankan: TinyURL", "1. Di ponsel, buka tinyurl.com.\n2. Tempel URL M3U lengkap Anda.\n3. Buat tautan pendek.\n4. Salin tautan yang dihasilkan ke DF PLAYER PRO.", "Peringatan: jangan pernah membagikan tautan ini. Tautan dapat berisi kredensial daftar putar Anda.", "Lisensi seumur hidup", "Langganan", "Gunakan QR atau kode TV", "Permanen", "Tahunan"),
    DomAppLanguage.VIETNAMESE to helpRow("Thông báo chính thức DF PLAYER PRO", "Không có thông báo", "Thông tin từ quản trị viên sẽ xuất hiện ở đây.", "Mới", "URL quá dài?  CÁCH THỰC HIỆN?", "TẠO LIÊN KẾT NGẮN", "Dịch vụ bên ngoài được đề xuất: TinyURL", "1. Trên điện thoại, mở tinyurl.com.\n2. Dán URL M3U đầy đủ của bạn.\n3. Tạo liên kết ngắn.\n4. Sao chép liên kết nhận được vào DF PLAYER PRO.", "Chú ý: không bao giờ chia sẻ liên kết này. Nó có thể chứa thông tin đăng nhập của danh sách phát.", "Giấy phép trọn đời", "Gói đăng ký", "Dùng QR hoặc mã TV", "Vĩnh viễn", "Hằng năm"),
    DomAppLanguage.THAI to helpRow("ข้อความอย่างเป็นทางการของ DF PLAYER PRO", "ไม่มีข้อความ", "ข้อมูลจากผู้ดูแลระบบจะแสดงที่นี่", "ใหม่", "URL ยาวเกินไป? ทำอย่างไร?", "สร้างลิงก์สั้น", "บริการภายนอกที่แนะนำ: TinyURL", "1. เปิด tinyurl.com บนโทรศัพท์\n2. วาง URL M3U แบบเต็ม\n3. สร้างลิงก์สั้น\n4. คัดลอกลิงก์ที่ได้ลงใน DF PLAYER PRO", "คำเตือน: ห้ามแชร์ลิงก์นี้ เพราะอาจมีข้อมูลเข้าสู่ระบบของรายการเล่น", "สิทธิ์ใช้งานตลอดชีพ", "การสมัครสมาชิก", "ใช้ QR หรือรหัส TV", "ถาวร", "รายปี"),
    DomAppLanguage.JAPANESE to helpRow("DF PLAYER PRO 公式メッセージ", "メッセージはありません", "管理者からのお知らせがここに表示されます。", "新着", "URLが長すぎますか？ 手順を見る", "短縮リンクを作成", "推奨する外部サービス：TinyURL", "1. スマートフォンで tinyurl.com を開きます。\n2. 完全なM3U URLを貼り付けます。\n3. 短縮リンクを生成します。\n4. 生成されたリンクを DF PLAYER PRO にコピーします。", "注意：このリンクは絶対に共有しないでください。プレイリストの認証情報が含まれる場合があります。", "無期限ライセンス", "サブスクリプション", "QRコードまたはTVコードを使用", "永久", "年間"),
    DomAppLanguage.KOREAN to helpRow("DF PLAYER PRO 공식 메시지", "메시지 없음", "관리자의 정보가 여기에 표시됩니다.", "새 메시지", "URL이 너무 긴가요? 방법 보기", "짧은 링크 만들기", "권장 외부 서비스: TinyURL", "1. 휴대전화에서 tinyurl.com을 엽니다.\n2. 전체 M3U URL을 붙여넣습니다.\n3. 짧은 링크를 생성합니다.\n4. 생성된 링크를 DF PLAYER PRO에 복사합니다.", "주의: 이 링크를 절대 공유하지 마세요. 재생목록의 로그인 정보가 포함될 수 있습니다.", "평생 라이선스", "구독", "QR 또는 TV 코드를 사용하세요", "영구", "연간"),
    DomAppLanguage.LINGALA to helpRow("Bansango ya officiel DF PLAYER PRO", "Nsango ezali te", "Bansango ya mokambi ekomonana awa.", "Ya sika", "URL ezali molai mingi? KOSALA NDENGE NINI?", "SALA LIEN MOKUSE", "Service ya libanda oyo toponi: TinyURL", "1. Na telefone, fungola tinyurl.com.\n2. Tia URL M3U na yo mobimba.\n3. Sala lien mokuse.\n4. Kopia lien oyo ozwi na DF PLAYER PRO.", "Keba: kokabola lien oyo ata mokolo moko te. Ekoki kozala na makambo ya kokota na liste na yo.", "Licence ya bomoi mobimba", "Abonema", "Salelá QR to code TV", "Ya libela", "Ya mbula"),
    DomAppLanguage.SWAHILI to helpRow("Ujumbe rasmi wa DF PLAYER PRO", "Hakuna ujumbe", "Taarifa za msimamizi zitaonekana hapa.", "Mpya", "URL ndefu sana? JINSI YA KUFANYA?", "UNDA KIUNGO KIFUPI", "Huduma ya nje inayopendekezwa: TinyURL", "1. Fungua tinyurl.com kwenye simu.\n2. Bandika URL yako kamili ya M3U.\n3. Tengeneza kiungo kifupi.\n4. Nakili kiungo kilichopatikana kwenye DF PLAYER PRO.", "Tahadhari: usishiriki kiungo hiki kamwe. Kinaweza kuwa na taarifa za kuingia kwenye orodha yako.", "Leseni ya maisha", "Usajili", "Tumia QR au msimbo wa TV", "Ya kudumu", "Ya kila mwaka"),
    DomAppLanguage.KITUBA to helpRow("Bansangu ya officiel DF PLAYER PRO", "Nsangu kele ve", "Bansangu ya ntwadisi ta monana awa.", "Ya mpa", "URL kele nda mingi? KUSALA INKI?", "SALA LIEN YA NKUFI", "Service ya nganda yina beto me pona: TinyURL", "1. Na telefone, fungula tinyurl.com.\n2. Tula URL M3U na nge ya mvimba.\n3. Sala lien ya nkufi.\n4. Kopia lien yina nge me baka na DF PLAYER PRO.", "Keba: kukabula lien yayi ata kilumbu mosi ve. Yo lenda vanda na mambu ya kukota na liste na nge.", "Licence ya luzingu ya mvimba", "Abonema", "Sadila QR to code TV", "Ya mvula nyonso", "Ya mvula mosi")
)

/**
 * Looks up one help text for an explicit language. Because every row is built to be complete, the
 * key lookup cannot fail once the language is found. The only failure point is a `DomAppLanguage`
 * value that has no row and is not redirected.
 */
fun domHelpText(language: DomAppLanguage, key: DomHelpTextKey): String {
    // `AMERICAN_ENGLISH` shares the British English help texts rather than keeping its own row.
    // For example, `(AMERICAN_ENGLISH, key)` is resolved as `(ENGLISH, key)`.
    val helpLanguage = if (language == DomAppLanguage.AMERICAN_ENGLISH) {
        DomAppLanguage.ENGLISH
    } else {
        language
    }
    // `getValue` throws `NoSuchElementException` when a map lacks the key. A new language added to
    // `DomAppLanguage` needs either its own row in `helpRows` or a redirect above, otherwise every
    // call for it throws.
    return helpRows.getValue(helpLanguage).getValue(key)
}

/**
 * Composable form of the lookup: it reads the active language from `LocalDomLanguageController`
 * during composition and delegates to the two-argument function.
 */
@Composable
fun domHelpText(key: DomHelpTextKey): String {
    return domHelpText(LocalDomLanguageController.current.language, key)
}

/**
 * Localises a licence label given in its French form. For example, `(GERMAN, "Annuelle")` maps to
 * `ANNUAL` and returns "Jährlich", and `(FRENCH, "Essai")` returns "Essai" unchanged. Matching is
 * exact string equality, so case, accents and spaces all matter: "annuelle" or "Annuelle " matches
 * neither `when` and falls through to the last branch.
 */
fun domAccountLicenseLabel(language: DomAppLanguage, source: String): String {
    // These three labels are found in the help table, whose French row holds the same literals.
    // French input therefore comes back unchanged by way of the lookup itself.
    val helpKey = when (source) {
        "Licence à vie" -> DomHelpTextKey.LIFETIME_LICENSE
        "Permanente" -> DomHelpTextKey.PERMANENT
        "Annuelle" -> DomHelpTextKey.ANNUAL
        else -> null
    }
    // Returns early so that the generic mapping below is only consulted for labels the help table
    // does not cover.
    if (helpKey != null) return domHelpText(language, helpKey)
    // The second group of labels resolves through the shared `DomTextKey` set rather than the help
    // table.
    val genericKey = when (source) {
        "Expirée" -> DomTextKey.EXPIRED_LABEL
        "Essai" -> DomTextKey.TRIAL
        "Aucune" -> DomTextKey.NONE_VALUE
        else -> null
    }
    return if (genericKey != null) {
        // For French the source already is the wanted text, so it is returned as is and `domText`
        // is skipped. Every other language goes through `domText` with the matched key, for
        // example `(ENGLISH, "Expirée")` looks up `EXPIRED_LABEL`.
        if (language == DomAppLanguage.FRENCH) source else domText(language, genericKey)
    } else {
        // Any label not matched by either `when` is passed to `domDeferredUiText` together with
        // the language, and its result is returned unchanged.
        domDeferredUiText(language, source)
    }
}

/**
 * Composable form that uses the language from `LocalDomLanguageController`, so a label shown in
 * the UI follows the controller's current language.
 */
@Composable
fun domAccountLicenseLabel(source: String): String {
    return domAccountLicenseLabel(LocalDomLanguageController.current.language, source)
}
