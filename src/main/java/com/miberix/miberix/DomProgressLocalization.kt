/*
 * Translates catalog sync status texts between the app's languages using parallel per-language
 * tables, in which a text's position in its row is the shared key. Lookups run the text through
 * domNormalizeNotice, find its position in an index built lazily on first use, and read the same
 * position from the target language's row. domProgressNotice accepts a progress notice written in
 * any listed language and returns null when the notice is not known. domTranslateRuntimeStatus
 * starts from the French labels the syncers report; it tries three loading labels, then the
 * runtime rows, then the progress notices, and otherwise returns its input. AMERICAN_ENGLISH has
 * no row of its own and reads the English one.
 */
package com.miberix.miberix

import java.text.Normalizer
import java.util.Locale

/**
 * Produces the lookup key by trimming, splitting accented letters into a base letter plus
 * combining mark (NFD), dropping every run of marks, and lowercasing with Locale.ROOT so the
 * result does not depend on the device locale. Example: "  Réception des chaînes..." becomes
 * "reception des chaines...". Table entries go through this same function when the indexes are
 * built, so keys and inputs are normalized alike. Two texts that differ only in accents, case or
 * surrounding spaces therefore share a key.
 */
internal fun domNormalizeNotice(source: String): String =
    Normalizer.normalize(source.trim(), Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)

/**
 * Returns the progress notice at the same position as source, taken from language's row, or null
 * when source matches no notice in any language, so callers can choose their own fallback.
 */
internal fun domProgressNotice(language: DomAppLanguage, source: String): String? {
    // progressIndex covers every language, so a notice already shown in one language can be
    // translated again: "Checking for new content..." gives position 0.
    val rowIndex = progressIndex[domNormalizeNotice(source)] ?: return null
    // getValue throws NoSuchElementException if the chosen language has no row in progressRows.
    // AMERICAN_ENGLISH is read from the ENGLISH row because it has no row of its own.
    val table = progressRows.getValue(if (language == DomAppLanguage.AMERICAN_ENGLISH) DomAppLanguage.ENGLISH else language)
    // Example: "Receiving channels..." with GERMAN gives position 3 and returns "Sender werden
    // empfangen...".
    return table[rowIndex]
}

/**
 * Each row lists the same six notices in one language, in the same order: new-content check,
 * comparison with Room, preparing the comparison, receiving channels, receiving and comparing, and
 * local finalization. A new notice must be added at the same position in every row. Otherwise
 * lookups return a different notice, or fail with an index error on a shorter row.
 */
private val progressRows = mapOf(
    DomAppLanguage.FRENCH to listOf("Vérification des nouveautés...", "Comparaison avec Room...", "Préparation de la comparaison...", "Réception des chaînes...", "Réception et comparaison...", "Finalisation locale..."),
    DomAppLanguage.ENGLISH to listOf("Checking for new content...", "Comparing with Room...", "Preparing comparison...", "Receiving channels...", "Receiving and comparing...", "Finalizing locally..."),
    DomAppLanguage.SPANISH to listOf("Buscando contenido nuevo...", "Comparando con Room...", "Preparando la comparación...", "Recibiendo canales...", "Recibiendo y comparando...", "Finalizando localmente..."),
    DomAppLanguage.PORTUGUESE_PORTUGAL to listOf("A procurar novidades...", "A comparar com Room...", "A preparar a comparação...", "A receber canais...", "A receber e comparar...", "A finalizar localmente..."),
    DomAppLanguage.PORTUGUESE_BRAZIL to listOf("Verificando novidades...", "Comparando com Room...", "Preparando a comparação...", "Recebendo canais...", "Recebendo e comparando...", "Finalizando localmente..."),
    DomAppLanguage.GERMAN to listOf("Neue Inhalte werden gesucht...", "Vergleich mit Room...", "Vergleich wird vorbereitet...", "Sender werden empfangen...", "Empfang und Vergleich...", "Lokaler Abschluss..."),
    DomAppLanguage.ITALIAN to listOf("Ricerca di nuovi contenuti...", "Confronto con Room...", "Preparazione del confronto...", "Ricezione dei canali...", "Ricezione e confronto...", "Completamento locale..."),
    DomAppLanguage.TURKISH to listOf("Yeni içerik kontrol ediliyor...", "Room ile karşılaştırılıyor...", "Karşılaştırma hazırlanıyor...", "Kanallar alınıyor...", "Alınıyor ve karşılaştırılıyor...", "Yerel işlem tamamlanıyor..."),
    DomAppLanguage.DUTCH to listOf("Nieuwe inhoud controleren...", "Vergelijken met Room...", "Vergelijking voorbereiden...", "Kanalen ontvangen...", "Ontvangen en vergelijken...", "Lokaal afronden..."),
    DomAppLanguage.RUSSIAN to listOf("Проверка новых материалов...", "Сравнение с Room...", "Подготовка сравнения...", "Получение каналов...", "Получение и сравнение...", "Локальное завершение..."),
    DomAppLanguage.POLISH to listOf("Sprawdzanie nowej zawartości...", "Porównywanie z Room...", "Przygotowywanie porównania...", "Odbieranie kanałów...", "Odbieranie i porównywanie...", "Kończenie lokalnie..."),
    DomAppLanguage.ROMANIAN to listOf("Se verifică noutățile...", "Se compară cu Room...", "Se pregătește comparația...", "Se primesc canalele...", "Se primește și se compară...", "Se finalizează local..."),
    DomAppLanguage.UKRAINIAN to listOf("Перевірка нових матеріалів...", "Порівняння з Room...", "Підготовка порівняння...", "Отримання каналів...", "Отримання та порівняння...", "Локальне завершення..."),
    DomAppLanguage.GREEK to listOf("Έλεγχος νέου περιεχομένου...", "Σύγκριση με το Room...", "Προετοιμασία σύγκρισης...", "Λήψη καναλιών...", "Λήψη και σύγκριση...", "Τοπική ολοκλήρωση..."),
    DomAppLanguage.SIMPLIFIED_CHINESE to listOf("正在检查新内容…", "正在与 Room 比较…", "正在准备比较…", "正在接收频道…", "正在接收并比较…", "正在完成本地处理…"),
    DomAppLanguage.HINDI to listOf("नई सामग्री की जाँच हो रही है…", "Room से तुलना हो रही है…", "तुलना की तैयारी हो रही है…", "चैनल प्राप्त हो रहे हैं…", "प्राप्ति और तुलना हो रही है…", "स्थानीय प्रक्रिया पूरी हो रही है…"),
    DomAppLanguage.INDONESIAN to listOf("Memeriksa konten baru...", "Membandingkan dengan Room...", "Menyiapkan perbandingan...", "Menerima saluran...", "Menerima dan membandingkan...", "Menyelesaikan secara lokal..."),
    DomAppLanguage.VIETNAMESE to listOf("Đang kiểm tra nội dung mới...", "Đang so sánh với Room...", "Đang chuẩn bị so sánh...", "Đang nhận kênh...", "Đang nhận và so sánh...", "Đang hoàn tất cục bộ..."),
    DomAppLanguage.THAI to listOf("กำลังตรวจสอบเนื้อหาใหม่…", "กำลังเปรียบเทียบกับ Room…", "กำลังเตรียมการเปรียบเทียบ…", "กำลังรับช่อง…", "กำลังรับและเปรียบเทียบ…", "กำลังดำเนินการในเครื่องให้เสร็จ…"),
    DomAppLanguage.JAPANESE to listOf("新しいコンテンツを確認中…", "Room と比較中…", "比較を準備中…", "チャンネルを受信中…", "受信して比較中…", "ローカル処理を完了中…"),
    DomAppLanguage.KOREAN to listOf("새 콘텐츠 확인 중…", "Room과 비교 중…", "비교 준비 중…", "채널 수신 중…", "수신 및 비교 중…", "로컬 작업 마무리 중…"),
    DomAppLanguage.LINGALA to listOf("Kotalela makambo ya sika...", "Kokokanisa na Room...", "Kobongisa bokokanisi...", "Koyamba bashene...", "Koyamba mpe kokokanisa...", "Kosilisa na appareil..."),
    DomAppLanguage.SWAHILI to listOf("Inakagua maudhui mapya...", "Inalinganisha na Room...", "Inaandaa ulinganisho...", "Inapokea chaneli...", "Inapokea na kulinganisha...", "Inakamilisha kwenye kifaa..."),
    DomAppLanguage.KITUBA to listOf("Kutala mambu ya mpa...", "Kufwanisa na Room...", "Kubongisa kufwanisa...", "Kuyamba bashene...", "Kuyamba ti kufwanisa...", "Kumanisa na appareil...")
)

// Maps every normalized notice in any language to its row position.
private val progressIndex: Map<String, Int> by lazy {
    // Built once, when progressIndex is first read by domProgressNotice; later calls reuse the
    // same map.
    buildMap {
        // mapOf keeps insertion order, so rows are visited from FRENCH to KITUBA. When the same
        // normalized text occurs in several rows, putIfAbsent keeps the position from the first of
        // them. "Finalizando localmente..." is in both the Spanish and the Brazilian Portuguese
        // rows, at position 5 in each, so the key maps to 5 either way.
        progressRows.values.forEach { row ->
            row.forEachIndexed { index, notice -> putIfAbsent(domNormalizeNotice(notice), index) }
        }
    }
}

/**
 * Translates a French status label of a catalog sync (SyncProgress statusLabel) into the given
 * language. Labels are matched after domNormalizeNotice, so "Radios pretes" matches "Radios
 * prêtes". Loading labels reuse their DomTextKey texts and progress notices their progress row;
 * an unknown label, and any label for French, comes back unchanged.
 */
internal fun String.domTranslateRuntimeStatus(language: DomAppLanguage): String {
    // Returns the receiver untouched, so French output keeps its exact spacing and accents, even
    // for labels the tables do not contain.
    if (language == DomAppLanguage.FRENCH) return this
    // The text is normalized once here and compared against normalized constants, so "chargement
    // des series..." and "Chargement des séries..." select the same key.
    val notice = domNormalizeNotice(this)
    // The three loading labels take their translation from domText and are checked before either
    // table.
    val textKey = when (notice) {
        domNormalizeNotice("Chargement des films...") -> DomTextKey.LOADING_MOVIES
        domNormalizeNotice("Chargement des séries...") -> DomTextKey.LOADING_SERIES
        domNormalizeNotice("Connexion au serveur...") -> DomTextKey.CONNECTING_SERVER
        else -> null
    }
    // The text comes from domText for that key and language; runtimeStatusRows and progressRows
    // are not consulted for these labels.
    if (textKey != null) return domText(language, textKey)
    // A French runtime label gives its position here. Otherwise the text is tried as a progress
    // notice in any language, and if that also yields null the receiver comes back unchanged and
    // untrimmed. runtimeStatusIndex holds only French labels, so an already translated label such
    // as "Movies ready" falls through and is returned as is. Example: "Radios pretes" normalizes
    // to "radios pretes", which is position 7, and ENGLISH gives "Radios ready".
    val rowIndex = runtimeStatusIndex[notice] ?: return domProgressNotice(language, this) ?: this
    // American English reuses the English row; every other language needs its own row.
    return runtimeStatusRows.getValue(if (language == DomAppLanguage.AMERICAN_ENGLISH) DomAppLanguage.ENGLISH else language)[rowIndex]
}

/**
 * Position in a row is the shared key, as in progressRows; the FRENCH row holds the labels the
 * syncers report.
 */
private val runtimeStatusRows = mapOf(
    DomAppLanguage.FRENCH to listOf("Chaînes déjà prêtes", "Chaînes prêtes", "Films déjà prêts", "Films prêts", "Séries déjà prêtes", "Séries prêtes", "Radios déjà prêtes", "Radios prêtes", "Enregistrement local...", "Lecture de la liste M3U...", "Liste live préparée"),
    DomAppLanguage.ENGLISH to listOf("Channels already ready", "Channels ready", "Movies already ready", "Movies ready", "Series already ready", "Series ready", "Radios already ready", "Radios ready", "Saving locally...", "Reading the M3U playlist...", "Live list prepared"),
    DomAppLanguage.SPANISH to listOf("Canales ya listos", "Canales listos", "Películas ya listas", "Películas listas", "Series ya listas", "Series listas", "Radios ya listas", "Radios listas", "Guardando localmente...", "Leyendo la lista M3U...", "Lista en directo preparada"),
    DomAppLanguage.PORTUGUESE_PORTUGAL to listOf("Canais já prontos", "Canais prontos", "Filmes já prontos", "Filmes prontos", "Séries já prontas", "Séries prontas", "Rádios já prontas", "Rádios prontas", "A guardar localmente...", "A ler a lista M3U...", "Lista em direto preparada"),
    DomAppLanguage.PORTUGUESE_BRAZIL to listOf("Canais já prontos", "Canais prontos", "Filmes já prontos", "Filmes prontos", "Séries já prontas", "Séries prontas", "Rádios já prontas", "Rádios prontas", "Salvando localmente...", "Lendo a lista M3U...", "Lista ao vivo preparada"),
    DomAppLanguage.GERMAN to listOf("Sender bereits bereit", "Sender bereit", "Filme bereits bereit", "Filme bereit", "Serien bereits bereit", "Serien bereit", "Radiosender bereits bereit", "Radiosender bereit", "Lokale Speicherung...", "M3U-Liste wird gelesen...", "Live-Liste vorbereitet"),
    DomAppLanguage.ITALIAN to listOf("Canali già pronti", "Canali pronti", "Film già pronti", "Film pronti", "Serie già pronte", "Serie pronte", "Radio già pronte", "Radio pronte", "Salvataggio locale...", "Lettura della lista M3U...", "Lista live preparata"),
    DomAppLanguage.TURKISH to listOf("Kanallar zaten hazır", "Kanallar hazır", "Filmler zaten hazır", "Filmler hazır", "Diziler zaten hazır", "Diziler hazır", "Radyolar zaten hazır", "Radyolar hazır", "Yerel olarak kaydediliyor...", "M3U listesi okunuyor...", "Canlı liste hazırlandı"),
    DomAppLanguage.DUTCH to listOf("Zenders al klaar", "Zenders klaar", "Films al klaar", "Films klaar", "Series al klaar", "Series klaar", "Radio's al klaar", "Radio's klaar", "Lokaal opslaan...", "M3U-lijst wordt gelezen...", "Livelijst voorbereid"),
    DomAppLanguage.RUSSIAN to listOf("Каналы уже готовы", "Каналы готовы", "Фильмы уже готовы", "Фильмы готовы", "Сериалы уже готовы", "Сериалы готовы", "Радиостанции уже готовы", "Радиостанции готовы", "Локальное сохранение...", "Чтение списка M3U...", "Список прямого эфира подготовлен"),
    DomAppLanguage.POLISH to listOf("Kanały już gotowe", "Kanały gotowe", "Filmy już gotowe", "Filmy gotowe", "Seriale już gotowe", "Seriale gotowe", "Radia już gotowe", "Radia gotowe", "Zapisywanie lokalne...", "Odczyt listy M3U...", "Lista na żywo przygotowana"),
    DomAppLanguage.ROMANIAN to listOf("Canalele sunt deja pregătite", "Canale pregătite", "Filmele sunt deja pregătite", "Filme pregătite", "Serialele sunt deja pregătite", "Seriale pregătite", "Radiourile sunt deja pregătite", "Radiouri pregătite", "Se salvează local...", "Se citește lista M3U...", "Lista live pregătită"),
    DomAppLanguage.UKRAINIAN to listOf("Канали вже готові", "Канали готові", "Фільми вже готові", "Фільми готові", "Серіали вже готові", "Серіали готові", "Радіостанції вже готові", "Радіостанції готові", "Локальне збереження...", "Читання списку M3U...", "Список прямого ефіру підготовлено"),
    DomAppLanguage.GREEK to listOf("Τα κανάλια είναι ήδη έτοιμα", "Κανάλια έτοιμα", "Οι ταινίες είναι ήδη έτοιμες", "Ταινίες έτοιμες", "Οι σειρές είναι ήδη έτοιμες", "Σειρές έτοιμες", "Οι ραδιοφωνικοί σταθμοί είναι ήδη έτοιμοι", "Ραδιοφωνικοί σταθμοί έτοιμοι", "Τοπική αποθήκευση...", "Ανάγνωση λίστας M3U...", "Η λίστα live προετοιμάστηκε"),
    DomAppLanguage.SIMPLIFIED_CHINESE to listOf("频道早已就绪", "频道已就绪", "电影早已就绪", "电影已就绪", "剧集早已就绪", "剧集已就绪", "电台早已就绪", "电台已就绪", "正在本地保存…", "正在读取 M3U 列表…", "直播列表已准备好"),
    DomAppLanguage.HINDI to listOf("चैनल पहले से तैयार हैं", "चैनल तैयार हैं", "फ़िल्में पहले से तैयार हैं", "फ़िल्में तैयार हैं", "सीरीज़ पहले से तैयार हैं", "सीरीज़ तैयार हैं", "रेडियो पहले से तैयार हैं", "रेडियो तैयार हैं", "स्थानीय रूप से सहेजा जा रहा है…", "M3U सूची पढ़ी जा रही है…", "लाइव सूची तैयार की गई"),
    DomAppLanguage.INDONESIAN to listOf("Saluran sudah siap", "Saluran siap", "Film sudah siap", "Film siap", "Serial sudah siap", "Serial siap", "Radio sudah siap", "Radio siap", "Menyimpan secara lokal...", "Membaca daftar M3U...", "Daftar live disiapkan"),
    DomAppLanguage.VIETNAMESE to listOf("Kênh đã sẵn sàng từ trước", "Kênh đã sẵn sàng", "Phim đã sẵn sàng từ trước", "Phim đã sẵn sàng", "Phim bộ đã sẵn sàng từ trước", "Phim bộ đã sẵn sàng", "Đài radio đã sẵn sàng từ trước", "Đài radio đã sẵn sàng", "Đang lưu cục bộ...", "Đang đọc danh sách M3U...", "Đã chuẩn bị danh sách trực tiếp"),
    DomAppLanguage.THAI to listOf("ช่องพร้อมอยู่แล้ว", "ช่องพร้อมแล้ว", "ภาพยนตร์พร้อมอยู่แล้ว", "ภาพยนตร์พร้อมแล้ว", "ซีรีส์พร้อมอยู่แล้ว", "ซีรีส์พร้อมแล้ว", "วิทยุพร้อมอยู่แล้ว", "วิทยุพร้อมแล้ว", "กำลังบันทึกในเครื่อง…", "กำลังอ่านรายการ M3U…", "เตรียมรายการสดแล้ว"),
    DomAppLanguage.JAPANESE to listOf("チャンネルは準備済みです", "チャンネルの準備完了", "映画は準備済みです", "映画の準備完了", "シリーズは準備済みです", "シリーズの準備完了", "ラジオは準備済みです", "ラジオの準備完了", "ローカルに保存中…", "M3U リストを読み込み中…", "ライブリストを準備しました"),
    DomAppLanguage.KOREAN to listOf("채널이 이미 준비됨", "채널 준비 완료", "영화가 이미 준비됨", "영화 준비 완료", "시리즈가 이미 준비됨", "시리즈 준비 완료", "라디오가 이미 준비됨", "라디오 준비 완료", "로컬에 저장 중…", "M3U 목록 읽는 중…", "라이브 목록 준비됨"),
    DomAppLanguage.LINGALA to listOf("Ba chaîne esili kobongama", "Ba chaîne ebongami", "Bafilme esili kobongama", "Bafilme ebongami", "Ba série esili kobongama", "Ba série ebongami", "Baradio esili kobongama", "Baradio ebongami", "Kobomba na appareil...", "Kotanga liste M3U...", "Liste ya live ebongami"),
    DomAppLanguage.SWAHILI to listOf("Chaneli tayari zimeandaliwa", "Chaneli ziko tayari", "Filamu tayari zimeandaliwa", "Filamu ziko tayari", "Mfululizo tayari umeandaliwa", "Mfululizo uko tayari", "Redio tayari zimeandaliwa", "Redio ziko tayari", "Inahifadhi kwenye kifaa...", "Inasoma orodha ya M3U...", "Orodha ya mubashara imeandaliwa"),
    DomAppLanguage.KITUBA to listOf("Ba chaîne me bongama dezia", "Ba chaîne me bongama", "Bafilme me bongama dezia", "Bafilme me bongama", "Ba série me bongama dezia", "Ba série me bongama", "Baradio me bongama dezia", "Baradio me bongama", "Ke bumba na appareil...", "Ke tanga liste M3U...", "Liste ya live me bongama")
)

// Maps each normalized French label to its row position.
private val runtimeStatusIndex: Map<String, Int> by lazy {
    // Only the FRENCH row is indexed. associate keeps the last position for a repeated key, but
    // the eleven French labels all normalize to different keys. Example: "Lecture de la liste
    // M3U..." maps to 9.
    runtimeStatusRows.getValue(DomAppLanguage.FRENCH)
        .withIndex()
        .associate { (index, label) -> domNormalizeNotice(label) to index }
}
