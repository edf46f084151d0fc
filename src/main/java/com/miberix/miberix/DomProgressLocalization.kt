package com.miberix.miberix

import java.text.Normalizer
import java.util.Locale

/**
 * Removes accents and case so lookups ignore them; for example " Préparation " becomes
 * "preparation". Locale.ROOT keeps lowercasing independent of the device locale.
 */
internal fun domNormalizeNotice(source: String): String =
    Normalizer.normalize(source.trim(), Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)

internal fun domProgressNotice(language: DomAppLanguage, source: String): String? {
    // The source may be a notice in any listed language. Text that matches no row returns null.
    val rowIndex = progressIndex[domNormalizeNotice(source)] ?: return null
    // American English reuses the English row. getValue throws for any other language without a
    // row, so every language needs an entry in progressRows.
    val table = progressRows.getValue(if (language == DomAppLanguage.AMERICAN_ENGLISH) DomAppLanguage.ENGLISH else language)
    // The index may come from another language's row, so every row must hold the same six notices
    // in the same order.
    return table[rowIndex]
}

/**
 * Position in a row is the shared key: index 3 is the channel-receiving notice in every language.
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
    // Built on first lookup, then reused.
    buildMap {
        progressRows.values.forEach { row ->
            row.forEachIndexed { index, notice -> putIfAbsent(domNormalizeNotice(notice), index) }
        }
    }
}
