/*
 * Turns a language and a text key into a display string for the app's shared labels and messages,
 * such as the device-activation and loading texts. A private table holds one positional row of
 * strings per language, and commonRow pairs each row with the key enum's declaration order when
 * the table is first built. The plain domCommonText function resolves the language, picks that row
 * and returns the key's string. The composable overload only supplies the current language from
 * the composition before delegating to it. No caching or formatting happens on the lookup path;
 * both steps are direct map reads.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

/**
 * Each language maps to a row built by commonRow, so the strings in every row are bound to keys
 * purely by position: the first string goes to the first DomCommonTextKey entry, the second to the
 * second, and so on. Reordering the enum, or inserting a string in one row only, shifts labels in
 * that row, so a new key needs a string added at the matching place in every row. AMERICAN_ENGLISH
 * has no row here; the lookup redirects it.
 */
private val commonTranslations: Map<DomAppLanguage, Map<DomCommonTextKey, String>> = mapOf(
    DomAppLanguage.FRENCH to commonRow(
        "Vérification de votre appareil...","CODE D'APPAREIL :","Utilisez ce code sur tvportal.example pour activer cet appareil.","Code unique de cet appareil.","✨ APPAREIL ACTIVÉ AVEC SUCCÈS !","Bienvenue sur DF PLAYER PRO. Votre compte est synchronisé.","Chargement de votre profil multimédia...","APPLICATION","Système","Nom","Type","Heure","Date","ACTIVER","Épisode"
    ),
    DomAppLanguage.ENGLISH to commonRow(
        "Verifying your device...","DEVICE CODE:","Use this code on tvportal.example to activate this device.","Unique code for this device.","✨ DEVICE ACTIVATED SUCCESSFULLY!","Welcome to DF PLAYER PRO. Your account is synchronized.","Loading your media profile...","APPLICATION","System","Name","Type","Time","Date","ENABLE","Episode"
    ),
    DomAppLanguage.SPANISH to commonRow(
        "Verificando tu dispositivo...","CÓDIGO DEL DISPOSITIVO:","Usa este código en tvportal.example para activar este dispositivo.","Código único de este dispositivo.","✨ ¡DISPOSITIVO ACTIVADO CORRECTAMENTE!","Te damos la bienvenida a DF PLAYER PRO. Tu cuenta está sincronizada.","Cargando tu perfil multimedia...","APLICACIÓN","Sistema","Nombre","Tipo","Hora","Fecha","ACTIVAR","Episodio"
    ),
    DomAppLanguage.PORTUGUESE_PORTUGAL to commonRow(
        "A verificar o seu dispositivo...","CÓDIGO DO DISPOSITIVO:","Use este código em tvportal.example para ativar este dispositivo.","Código único deste dispositivo.","✨ DISPOSITIVO ATIVADO COM SUCESSO!","Bem-vindo ao DF PLAYER PRO. A sua conta está sincronizada.","A carregar o seu perfil multimédia...","APLICAÇÃO","Sistema","Nome","Tipo","Hora","Data","ATIVAR","Episódio"
    ),
    DomAppLanguage.PORTUGUESE_BRAZIL to commonRow(
        "Verificando seu dispositivo...","CÓDIGO DO DISPOSITIVO:","Use este código em tvportal.example para ativar este dispositivo.","Código exclusivo deste dispositivo.","✨ DISPOSITIVO ATIVADO COM SUCESSO!","Bem-vindo ao DF PLAYER PRO. Sua conta está sincronizada.","Carregando seu perfil multimídia...","APLICATIVO","Sistema","Nome","Tipo","Hora","Data","ATIVAR","Episódio"
    ),
    DomAppLanguage.GERMAN to commonRow(
        "Gerät wird überprüft...","GERÄTECODE:","Verwenden Sie diesen Code auf tvportal.example, um dieses Gerät zu aktivieren.","Eindeutiger Code für dieses Gerät.","✨ GERÄT ERFOLGREICH AKTIVIERT!","Willkommen bei DF PLAYER PRO. Ihr Konto ist synchronisiert.","Medienprofil wird geladen...","ANWENDUNG","System","Name","Typ","Uhrzeit","Datum","AKTIVIEREN","Episode"
    ),
    DomAppLanguage.ITALIAN to commonRow(
        "Verifica del dispositivo...","CODICE DISPOSITIVO:","Usa questo codice su tvportal.example per attivare questo dispositivo.","Codice univoco di questo dispositivo.","✨ DISPOSITIVO ATTIVATO CON SUCCESSO!","Benvenuto su DF PLAYER PRO. Il tuo account è sincronizzato.","Caricamento del profilo multimediale...","APPLICAZIONE","Sistema","Nome","Tipo","Ora","Data","ATTIVA","Episodio"
    ),
    DomAppLanguage.TURKISH to commonRow(
        "Cihazınız doğrulanıyor...","CİHAZ KODU:","Bu cihazı etkinleştirmek için bu kodu tvportal.example adresinde kullanın.","Bu cihazın benzersiz kodu.","✨ CİHAZ BAŞARIYLA ETKİNLEŞTİRİLDİ!","DF PLAYER PRO’ya hoş geldiniz. Hesabınız senkronize edildi.","Medya profiliniz yükleniyor...","UYGULAMA","Sistem","Ad","Tür","Saat","Tarih","ETKİNLEŞTİR","Bölüm"
    ),
    DomAppLanguage.DUTCH to commonRow(
        "Je apparaat wordt gecontroleerd...","APPARAATCODE:","Gebruik deze code op tvportal.example om dit apparaat te activeren.","Unieke code voor dit apparaat.","✨ APPARAAT SUCCESVOL GEACTIVEERD!","Welkom bij DF PLAYER PRO. Je account is gesynchroniseerd.","Je mediaprofiel wordt geladen...","APPLICATIE","Systeem","Naam","Type","Tijd","Datum","INSCHAKELEN","Aflevering"
    ),
    DomAppLanguage.RUSSIAN to commonRow(
        "Проверка устройства...","КОД УСТРОЙСТВА:","Используйте этот код на tvportal.example для активации устройства.","Уникальный код этого устройства.","✨ УСТРОЙСТВО УСПЕШНО АКТИВИРОВАНО!","Добро пожаловать в DF PLAYER PRO. Ваш аккаунт синхронизирован.","Загрузка медиапрофиля...","ПРИЛОЖЕНИЕ","Система","Название","Тип","Время","Дата","ВКЛЮЧИТЬ","Эпизод"
    ),
    DomAppLanguage.POLISH to commonRow(
        "Weryfikacja urządzenia...","KOD URZĄDZENIA:","Użyj tego kodu na tvportal.example, aby aktywować to urządzenie.","Unikalny kod tego urządzenia.","✨ URZĄDZENIE AKTYWOWANE!","Witamy w DF PLAYER PRO. Twoje konto jest zsynchronizowane.","Wczytywanie profilu multimedialnego...","APLIKACJA","System","Nazwa","Typ","Godzina","Data","WŁĄCZ","Odcinek"
    ),
    DomAppLanguage.ROMANIAN to commonRow(
        "Se verifică dispozitivul...","COD DISPOZITIV:","Folosiți acest cod pe tvportal.example pentru a activa dispozitivul.","Cod unic al acestui dispozitiv.","✨ DISPOZITIV ACTIVAT CU SUCCES!","Bun venit la DF PLAYER PRO. Contul este sincronizat.","Se încarcă profilul multimedia...","APLICAȚIE","Sistem","Nume","Tip","Oră","Dată","ACTIVEAZĂ","Episod"
    ),
    DomAppLanguage.UKRAINIAN to commonRow(
        "Перевірка пристрою...","КОД ПРИСТРОЮ:","Використайте цей код на tvportal.example для активації пристрою.","Унікальний код цього пристрою.","✨ ПРИСТРІЙ УСПІШНО АКТИВОВАНО!","Вітаємо в DF PLAYER PRO. Ваш обліковий запис синхронізовано.","Завантаження медіапрофілю...","ЗАСТОСУНОК","Система","Назва","Тип","Час","Дата","УВІМКНУТИ","Епізод"
    ),
    DomAppLanguage.GREEK to commonRow(
        "Επαλήθευση συσκευής...","ΚΩΔΙΚΟΣ ΣΥΣΚΕΥΗΣ:","Χρησιμοποιήστε αυτόν τον κωδικό στο tvportal.example για ενεργοποίηση της συσκευής.","Μοναδικός κωδικός αυτής της συσκευής.","✨ Η ΣΥΣΚΕΥΗ ΕΝΕΡΓΟΠΟΙΗΘΗΚΕ ΕΠΙΤΥΧΩΣ!","Καλώς ήρθατε στο DF PLAYER PRO. Ο λογαριασμός σας συγχρονίστηκε.","Φόρτωση προφίλ πολυμέσων...","ΕΦΑΡΜΟΓΗ","Σύστημα","Όνομα","Τύπος","Ώρα","Ημερομηνία","ΕΝΕΡΓΟΠΟΙΗΣΗ","Επεισόδιο"
    ),
    DomAppLanguage.SIMPLIFIED_CHINESE to commonRow(
        "正在验证设备...","设备代码：","在 tvportal.example 使用此代码激活设备。","此设备的唯一代码。","✨ 设备已成功激活！","欢迎使用 DF PLAYER PRO。你的账户已同步。","正在加载媒体配置...","应用","系统","名称","类型","时间","日期","启用","集"
    ),
    DomAppLanguage.HINDI to commonRow(
        "आपके डिवाइस की जाँच हो रही है...","डिवाइस कोड:","इस डिवाइस को सक्रिय करने के लिए tvportal.example पर यह कोड इस्तेमाल करें।","इस डिवाइस का अनूठा कोड।","✨ डिवाइस सफलतापूर्वक सक्रिय हो गया!","DF PLAYER PRO में स्वागत है। आपका खाता सिंक्रोनाइज़ हो गया है।","आपकी मीडिया प्रोफ़ाइल लोड हो रही है...","ऐप","सिस्टम","नाम","प्रकार","समय","तारीख","सक्रिय करें","एपिसोड"
    ),
    DomAppLanguage.INDONESIAN to commonRow(
        "Memverifikasi perangkat...","KODE PERANGKAT:","Gunakan kode ini di tvportal.example untuk mengaktifkan perangkat ini.","Kode unik perangkat ini.","✨ PERANGKAT BERHASIL DIAKTIFKAN!","Selamat datang di DF PLAYER PRO. Akun Anda telah disinkronkan.","Memuat profil media...","APLIKASI","Sistem","Nama","Jenis","Waktu","Tanggal","AKTIFKAN","Episode"
    ),
    DomAppLanguage.VIETNAMESE to commonRow(
        "Đang xác minh thiết bị...","MÃ THIẾT BỊ:","Dùng mã này trên tvportal.example để kích hoạt thiết bị.","Mã duy nhất của thiết bị này.","✨ ĐÃ KÍCH HOẠT THIẾT BỊ THÀNH CÔNG!","Chào mừng đến với DF PLAYER PRO. Tài khoản đã được đồng bộ.","Đang tải hồ sơ đa phương tiện...","ỨNG DỤNG","Hệ thống","Tên","Loại","Giờ","Ngày","BẬT","Tập"
    ),
    DomAppLanguage.THAI to commonRow(
        "กำลังตรวจสอบอุปกรณ์...","รหัสอุปกรณ์:","ใช้รหัสนี้ที่ tvportal.example เพื่อเปิดใช้งานอุปกรณ์นี้","รหัสเฉพาะของอุปกรณ์นี้","✨ เปิดใช้งานอุปกรณ์สำเร็จแล้ว!","ยินดีต้อนรับสู่ DF PLAYER PRO บัญชีของคุณซิงค์แล้ว","กำลังโหลดโปรไฟล์สื่อ...","แอปพลิเคชัน","ระบบ","ชื่อ","ประเภท","เวลา","วันที่","เปิดใช้งาน","ตอน"
    ),
    DomAppLanguage.JAPANESE to commonRow(
        "デバイスを確認中...","デバイスコード：","tvportal.example でこのコードを使用してデバイスを有効化してください。","このデバイス固有のコードです。","✨ デバイスの有効化に成功しました！","DF PLAYER PRO へようこそ。アカウントを同期しました。","メディアプロフィールを読み込み中...","アプリ","システム","名前","種類","時刻","日付","有効にする","エピソード"
    ),
    DomAppLanguage.KOREAN to commonRow(
        "기기 확인 중...","기기 코드:","tvportal.example에서 이 코드를 사용해 기기를 활성화하세요.","이 기기의 고유 코드입니다.","✨ 기기가 성공적으로 활성화되었습니다!","DF PLAYER PRO에 오신 것을 환영합니다. 계정이 동기화되었습니다.","미디어 프로필 로딩 중...","앱","시스템","이름","유형","시간","날짜","활성화","에피소드"
    ),
    DomAppLanguage.LINGALA to commonRow(
        "Ezali kotala appareil na yo...","CODE YA APPAREIL :","Salelá code oyo na tvportal.example mpo na kofungola appareil oyo.","Code moko kaka ya appareil oyo.","✨ APPAREIL EFUNGWAMI MALAMU !","Boyei malamu na DF PLAYER PRO. Compte na yo ekangisami.","Ezali kozwa profil ya multimédia na yo...","APPLICATION","Système","Nkombo","Lolenge","Ngonga","Mokolo","FUNGOLA","Eteni"
    ),
    DomAppLanguage.SWAHILI to commonRow(
        "Inathibitisha kifaa chako...","MSIMBO WA KIFAA:","Tumia msimbo huu kwenye tvportal.example kuamilisha kifaa hiki.","Msimbo wa kipekee wa kifaa hiki.","✨ KIFAA KIMEAMILISHWA!","Karibu DF PLAYER PRO. Akaunti yako imesawazishwa.","Inapakia wasifu wako wa midia...","PROGRAMU","Mfumo","Jina","Aina","Saa","Tarehe","WASHA","Kipindi"
    ),
    DomAppLanguage.KITUBA to commonRow(
        "Ke tala appareil ya nge...","CODE YA APPAREIL :","Sadila code yayi na tvportal.example samu na kukangula appareil yayi.","Code mosi kaka ya appareil yayi.","✨ APPAREIL ME KANGUKA MBOTE !","Mbote na DF PLAYER PRO. Compte ya nge me kangama.","Ke baka profil ya multimédia ya nge...","APPLICATION","Système","Zina","Mutindu","Ntangu","Kilumbu","KANGULA","Kitini"
    ),
)

/**
 * Builds one language row by zipping the key enum's entries, in declaration order, with the given
 * strings. Each call below passes 15 strings, so the enum must have exactly 15 entries for every
 * row to pass the check.
 */
private fun commonRow(vararg values: String): Map<DomCommonTextKey, String> {
    // zip alone would quietly truncate to the shorter list, leaving keys without text or dropping
    // extra strings. The size check instead turns a mismatch into an IllegalArgumentException
    // while the table is being initialised, before any lookup can return a wrong label.
    require(values.size == DomCommonTextKey.entries.size)
    // Because the sizes match, every key appears exactly once in the resulting map, which is what
    // lets the key lookup in domCommonText use getValue without a miss.
    return DomCommonTextKey.entries.zip(values.toList()).toMap()
}

/**
 * Non-composable lookup, usable anywhere a language is already known. For example,
 * AMERICAN_ENGLISH with any key is rewritten to ENGLISH, finds the English row and returns that
 * key's English string, while FRENCH is used unchanged and returns the French string.
 */
fun domCommonText(language: DomAppLanguage, key: DomCommonTextKey): String {
    // American English has no table of its own and uses the English texts.
    val lookupLanguage = if (language == DomAppLanguage.AMERICAN_ENGLISH) {
        DomAppLanguage.ENGLISH
    } else {
        language
    }
    // getValue throws NoSuchElementException instead of returning null, so any language that is
    // neither in the table nor AMERICAN_ENGLISH fails here rather than falling back to English.
    val languageMap = commonTranslations.getValue(lookupLanguage)
    // This lookup cannot miss once the table exists, since commonRow gives every row all keys.
    return languageMap.getValue(key)
}

/**
 * Convenience overload for UI code; it can only be called from a composition because it reads a
 * composition local.
 */
@Composable
fun domCommonText(key: DomCommonTextKey): String {
    // The language comes from whatever controller the nearest provider of
    // LocalDomLanguageController supplies, so the same key can render differently in different
    // parts of the tree, and the American English redirect still applies.
    return domCommonText(LocalDomLanguageController.current.language, key)
}
