/*
 * Serves the update panel's texts in each supported app language from one table built when the
 * file's top-level properties are first initialised. Each language's row is a positional list of
 * strings that updateRow pairs, in order, with the entries of DomUpdateTextKey, so a row only
 * works if its strings follow the same order as those entries. domUpdateText resolves a language
 * and key to one string, folding AMERICAN_ENGLISH into ENGLISH first, and domUpdateValue builds on
 * it by putting a caller's value where "{value}" appears. The composable overloads further down
 * take the language from LocalDomLanguageController and then call these same two functions, so
 * every path ends in the same table lookup.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

/*
 * Localisation dédiée au panneau de mise à jour.
 */

private val updateTranslations: Map<DomAppLanguage, Map<DomUpdateTextKey, String>> = mapOf(
    DomAppLanguage.FRENCH to updateRow(
        "RECHERCHER", "TÉLÉCHARGER", "INSTALLER", "AUTORISER",
        "Recherche d’une nouvelle version…",
        "Vous utilisez déjà la dernière version disponible.",
        "Version {value} disponible.",
        "Téléchargement sécurisé de la version {value}…",
        "Fichier vérifié. Vous pouvez lancer l’installation.",
        "Autorisez DF PLAYER PRO à installer cette mise à jour, puis revenez ici.",
        "Impossible d’ouvrir l’installation Android.",
        "Impossible d’ouvrir l’autorisation d’installation.",
        "La mise à jour ne provient pas d’une adresse officielle.",
        "Le serveur de mise à jour est temporairement indisponible.",
        "La réponse ou le fichier de mise à jour est vide.",
        "Impossible de rechercher une mise à jour. Vérifiez la connexion Internet.",
        "Impossible de télécharger la mise à jour.",
        "La taille du fichier de mise à jour est invalide.",
        "Le téléchargement est incomplet. Veuillez réessayer.",
        "L’empreinte du fichier ne correspond pas. Installation annulée.",
        "Les informations de version reçues sont invalides.",
        "L’empreinte de sécurité de la mise à jour est invalide."
    ),
    DomAppLanguage.ENGLISH to updateRow(
        "CHECK", "DOWNLOAD", "INSTALL", "ALLOW",
        "Checking for a new version…",
        "You already have the latest available version.",
        "Version {value} is available.",
        "Securely downloading version {value}…",
        "File verified. You can start the installation.",
        "Allow DF PLAYER PRO to install this update, then return here.",
        "Unable to open the Android installer.",
        "Unable to open the installation permission settings.",
        "The update does not come from an official address.",
        "The update server is temporarily unavailable.",
        "The update response or file is empty.",
        "Unable to check for updates. Check your Internet connection.",
        "Unable to download the update.",
        "The update file size is invalid.",
        "The download is incomplete. Please try again.",
        "The file fingerprint does not match. Installation cancelled.",
        "The received version information is invalid.",
        "The update security fingerprint is invalid."
    ),
    DomAppLanguage.SPANISH to updateRow(
        "BUSCAR", "DESCARGAR", "INSTALAR", "PERMITIR",
        "Buscando una nueva versión…",
        "Ya tienes la última versión disponible.",
        "La versión {value} está disponible.",
        "Descargando de forma segura la versión {value}…",
        "Archivo verificado. Puedes iniciar la instalación.",
        "Permite que DF PLAYER PRO instale esta actualización y vuelve aquí.",
        "No se puede abrir el instalador de Android.",
        "No se pueden abrir los permisos de instalación.",
        "La actualización no procede de una dirección oficial.",
        "El servidor de actualizaciones no está disponible temporalmente.",
        "La respuesta o el archivo de actualización está vacío.",
        "No se pueden buscar actualizaciones. Comprueba tu conexión a Internet.",
        "No se puede descargar la actualización.",
        "El tamaño del archivo de actualización no es válido.",
        "La descarga está incompleta. Inténtalo de nuevo.",
        "La huella del archivo no coincide. Instalación cancelada.",
        "La información de versión recibida no es válida.",
        "La huella de seguridad de la actualización no es válida."
    ),
    DomAppLanguage.PORTUGUESE_PORTUGAL to updateRow(
        "PROCURAR", "TRANSFERIR", "INSTALAR", "PERMITIR",
        "A procurar uma nova versão…",
        "Já tem a versão mais recente disponível.",
        "A versão {value} está disponível.",
        "A transferir a versão {value} em segurança…",
        "Ficheiro verificado. Pode iniciar a instalação.",
        "Permita que o DF PLAYER PRO instale esta atualização e regresse aqui.",
        "Não foi possível abrir o instalador Android.",
        "Não foi possível abrir as permissões de instalação.",
        "A atualização não provém de um endereço oficial.",
        "O servidor de atualizações está temporariamente indisponível.",
        "A resposta ou o ficheiro de atualização está vazio.",
        "Não foi possível procurar atualizações. Verifique a ligação à Internet.",
        "Não foi possível transferir a atualização.",
        "O tamanho do ficheiro de atualização é inválido.",
        "A transferência está incompleta. Tente novamente.",
        "A impressão digital do ficheiro não corresponde. Instalação cancelada.",
        "As informações de versão recebidas são inválidas.",
        "A impressão digital de segurança da atualização é inválida."
    ),
    DomAppLanguage.PORTUGUESE_BRAZIL to updateRow(
        "BUSCAR", "BAIXAR", "INSTALAR", "PERMITIR",
        "Buscando uma nova versão…",
        "Você já tem a versão mais recente disponível.",
        "A versão {value} está disponível.",
        "Baixando a versão {value} com segurança…",
        "Arquivo verificado. Você pode iniciar a instalação.",
        "Permita que o DF PLAYER PRO instale esta atualização e volte aqui.",
        "Não foi possível abrir o instalador do Android.",
        "Não foi possível abrir as permissões de instalação.",
        "A atualização não vem de um endereço oficial.",
        "O servidor de atualizações está temporariamente indisponível.",
        "A resposta ou o arquivo de atualização está vazio.",
        "Não foi possível buscar atualizações. Verifique a conexão com a Internet.",
        "Não foi possível baixar a atualização.",
        "O tamanho do arquivo de atualização é inválido.",
        "O download está incompleto. Tente novamente.",
        "A impressão digital do arquivo não corresponde. Instalação cancelada.",
        "As informações de versão recebidas são inválidas.",
        "A impressão digital de segurança da atualização é inválida."
    ),
    DomAppLanguage.GERMAN to updateRow(
        "PRÜFEN", "HERUNTERLADEN", "INSTALLIEREN", "ERLAUBEN",
        "Neue Version wird gesucht…",
        "Sie verwenden bereits die neueste verfügbare Version.",
        "Version {value} ist verfügbar.",
        "Version {value} wird sicher heruntergeladen…",
        "Datei geprüft. Sie können die Installation starten.",
        "Erlauben Sie DF PLAYER PRO, dieses Update zu installieren, und kehren Sie dann hierher zurück.",
        "Das Android-Installationsprogramm lässt sich nicht öffnen.",
        "Die Installationsberechtigungen lassen sich nicht öffnen.",
        "Das Update stammt nicht von einer offiziellen Adresse.",
        "Der Update-Server ist vorübergehend nicht erreichbar.",
        "Die Update-Antwort oder -Datei ist leer.",
        "Updates können nicht gesucht werden. Prüfen Sie die Internetverbindung.",
        "Das Update kann nicht heruntergeladen werden.",
        "Die Größe der Update-Datei ist ungültig.",
        "Der Download ist unvollständig. Versuchen Sie es erneut.",
        "Der Datei-Fingerabdruck stimmt nicht überein. Installation abgebrochen.",
        "Die empfangenen Versionsinformationen sind ungültig.",
        "Der Sicherheits-Fingerabdruck des Updates ist ungültig."
    ),
    DomAppLanguage.ITALIAN to updateRow(
        "CERCA", "SCARICA", "INSTALLA", "CONSENTI",
        "Ricerca di una nuova versione…",
        "Stai già usando l’ultima versione disponibile.",
        "La versione {value} è disponibile.",
        "Download sicuro della versione {value}…",
        "File verificato. Puoi avviare l’installazione.",
        "Consenti a DF PLAYER PRO di installare questo aggiornamento, poi torna qui.",
        "Impossibile aprire il programma di installazione Android.",
        "Impossibile aprire le autorizzazioni di installazione.",
        "L’aggiornamento non proviene da un indirizzo ufficiale.",
        "Il server degli aggiornamenti è temporaneamente non disponibile.",
        "La risposta o il file di aggiornamento è vuoto.",
        "Impossibile cercare aggiornamenti. Controlla la connessione Internet.",
        "Impossibile scaricare l’aggiornamento.",
        "La dimensione del file di aggiornamento non è valida.",
        "Il download è incompleto. Riprova.",
        "L’impronta del file non corrisponde. Installazione annullata.",
        "Le informazioni sulla versione ricevute non sono valide.",
        "L’impronta di sicurezza dell’aggiornamento non è valida."
    ),
    DomAppLanguage.TURKISH to updateRow(
        "ARA", "İNDİR", "YÜKLE", "İZİN VER",
        "Yeni sürüm aranıyor…",
        "Zaten en son kullanılabilir sürümü kullanıyorsunuz.",
        "{value} sürümü kullanılabilir.",
        "{value} sürümü güvenli şekilde indiriliyor…",
        "Dosya doğrulandı. Yüklemeyi başlatabilirsiniz.",
        "DF PLAYER PRO’nun bu güncellemeyi yüklemesine izin verin, ardından buraya dönün.",
        "Android yükleyicisi açılamadı.",
        "Yükleme izinleri açılamadı.",
        "Güncelleme resmi bir adresten gelmiyor.",
        "Güncelleme sunucusu geçici olarak kullanılamıyor.",
        "Güncelleme yanıtı veya dosyası boş.",
        "Güncellemeler aranamadı. İnternet bağlantınızı kontrol edin.",
        "Güncelleme indirilemedi.",
        "Güncelleme dosyasının boyutu geçersiz.",
        "İndirme tamamlanmadı. Lütfen tekrar deneyin.",
        "Dosyanın parmak izi eşleşmiyor. Yükleme iptal edildi.",
        "Alınan sürüm bilgileri geçersiz.",
        "Güncellemenin güvenlik parmak izi geçersiz."
    ),
    DomAppLanguage.DUTCH to updateRow(
        "ZOEKEN", "DOWNLOADEN", "INSTALLEREN", "TOESTAAN",
        "Zoeken naar een nieuwe versie…",
        "Je gebruikt al de nieuwste beschikbare versie.",
        "Versie {value} is beschikbaar.",
        "Versie {value} veilig downloaden…",
        "Bestand gecontroleerd. Je kunt de installatie starten.",
        "Sta DF PLAYER PRO toe deze update te installeren en keer hier terug.",
        "Kan het Android-installatieprogramma niet openen.",
        "Kan de installatiemachtigingen niet openen.",
        "De update komt niet van een officieel adres.",
        "De updateserver is tijdelijk niet beschikbaar.",
        "Het updateantwoord of -bestand is leeg.",
        "Kan niet naar updates zoeken. Controleer je internetverbinding.",
        "Kan de update niet downloaden.",
        "De grootte van het updatebestand is ongeldig.",
        "De download is onvolledig. Probeer opnieuw.",
        "De bestandsvingerafdruk komt niet overeen. Installatie geannuleerd.",
        "De ontvangen versiegegevens zijn ongeldig.",
        "De beveiligingsvingerafdruk van de update is ongeldig."
    ),
    DomAppLanguage.RUSSIAN to updateRow(
        "ПРОВЕРИТЬ", "СКАЧАТЬ", "УСТАНОВИТЬ", "РАЗРЕШИТЬ",
        "Поиск новой версии…",
        "У вас уже установлена последняя доступная версия.",
        "Доступна версия {value}.",
        "Безопасная загрузка версии {value}…",
        "Файл проверен. Можно начать установку.",
        "Разрешите DF PLAYER PRO установить это обновление, затем вернитесь сюда.",
        "Не удалось открыть установщик Android.",
        "Не удалось открыть разрешения на установку.",
        "Обновление получено не с официального адреса.",
        "Сервер обновлений временно недоступен.",
        "Ответ сервера или файл обновления пуст.",
        "Не удалось проверить обновления. Проверьте подключение к Интернету.",
        "Не удалось скачать обновление.",
        "Недопустимый размер файла обновления.",
        "Загрузка не завершена. Повторите попытку.",
        "Отпечаток файла не совпадает. Установка отменена.",
        "Получены недопустимые сведения о версии.",
        "Недопустимый защитный отпечаток обновления."
    ),
    DomAppLanguage.POLISH to updateRow(
        "SPRAWDŹ", "POBIERZ", "ZAINSTALUJ", "ZEZWÓL",
        "Wyszukiwanie nowej wersji…",
        "Masz już najnowszą dostępną wersję.",
        "Dostępna jest wersja {value}.",
        "Bezpieczne pobieranie wersji {value}…",
        "Plik zweryfikowany. Możesz rozpocząć instalację.",
        "Zezwól DF PLAYER PRO na instalację tej aktualizacji, a następnie wróć tutaj.",
        "Nie można otworzyć instalatora Androida.",
        "Nie można otworzyć uprawnień instalacji.",
        "Aktualizacja nie pochodzi z oficjalnego adresu.",
        "Serwer aktualizacji jest chwilowo niedostępny.",
        "Odpowiedź lub plik aktualizacji jest pusty.",
        "Nie można sprawdzić aktualizacji. Sprawdź połączenie internetowe.",
        "Nie można pobrać aktualizacji.",
        "Rozmiar pliku aktualizacji jest nieprawidłowy.",
        "Pobieranie jest niekompletne. Spróbuj ponownie.",
        "Odcisk pliku nie pasuje. Instalacja anulowana.",
        "Otrzymane informacje o wersji są nieprawidłowe.",
        "Odcisk bezpieczeństwa aktualizacji jest nieprawidłowy."
    ),
    DomAppLanguage.ROMANIAN to updateRow(
        "CAUTĂ", "DESCARCĂ", "INSTALEAZĂ", "PERMITE",
        "Se caută o versiune nouă…",
        "Aveți deja cea mai recentă versiune disponibilă.",
        "Versiunea {value} este disponibilă.",
        "Se descarcă în siguranță versiunea {value}…",
        "Fișier verificat. Puteți începe instalarea.",
        "Permiteți aplicației DF PLAYER PRO să instaleze actualizarea, apoi reveniți aici.",
        "Nu se poate deschide programul de instalare Android.",
        "Nu se pot deschide permisiunile de instalare.",
        "Actualizarea nu provine de la o adresă oficială.",
        "Serverul de actualizare este temporar indisponibil.",
        "Răspunsul sau fișierul de actualizare este gol.",
        "Nu se pot căuta actualizări. Verificați conexiunea la Internet.",
        "Nu se poate descărca actualizarea.",
        "Dimensiunea fișierului de actualizare este invalidă.",
        "Descărcarea este incompletă. Încercați din nou.",
        "Amprenta fișierului nu corespunde. Instalare anulată.",
        "Informațiile de versiune primite sunt invalide.",
        "Amprenta de securitate a actualizării este invalidă."
    ),
    DomAppLanguage.UKRAINIAN to updateRow(
        "ПЕРЕВІРИТИ", "ЗАВАНТАЖИТИ", "ВСТАНОВИТИ", "ДОЗВОЛИТИ",
        "Пошук нової версії…",
        "Ви вже маєте останню доступну версію.",
        "Доступна версія {value}.",
        "Безпечне завантаження версії {value}…",
        "Файл перевірено. Можна почати встановлення.",
        "Дозвольте DF PLAYER PRO встановити це оновлення, а потім поверніться сюди.",
        "Не вдалося відкрити інсталятор Android.",
        "Не вдалося відкрити дозволи на встановлення.",
        "Оновлення отримано не з офіційної адреси.",
        "Сервер оновлень тимчасово недоступний.",
        "Відповідь або файл оновлення порожні.",
        "Не вдалося перевірити оновлення. Перевірте з’єднання з Інтернетом.",
        "Не вдалося завантажити оновлення.",
        "Неприпустимий розмір файлу оновлення.",
        "Завантаження не завершене. Спробуйте знову.",
        "Відбиток файлу не збігається. Встановлення скасовано.",
        "Отримані відомості про версію недійсні.",
        "Захисний відбиток оновлення недійсний."
    ),
    DomAppLanguage.GREEK to updateRow(
        "ΕΛΕΓΧΟΣ", "ΛΗΨΗ", "ΕΓΚΑΤΑΣΤΑΣΗ", "ΝΑ ΕΠΙΤΡΕΠΕΤΑΙ",
        "Αναζήτηση νέας έκδοσης…",
        "Έχετε ήδη την πιο πρόσφατη διαθέσιμη έκδοση.",
        "Η έκδοση {value} είναι διαθέσιμη.",
        "Ασφαλής λήψη της έκδοσης {value}…",
        "Το αρχείο επαληθεύτηκε. Μπορείτε να ξεκινήσετε την εγκατάσταση.",
        "Επιτρέψτε στο DF PLAYER PRO να εγκαταστήσει την ενημέρωση και επιστρέψτε εδώ.",
        "Δεν ήταν δυνατό το άνοιγμα του προγράμματος εγκατάστασης Android.",
        "Δεν ήταν δυνατό το άνοιγμα των δικαιωμάτων εγκατάστασης.",
        "Η ενημέρωση δεν προέρχεται από επίσημη διεύθυνση.",
        "Ο διακομιστής ενημερώσεων δεν είναι προσωρινά διαθέσιμος.",
        "Η απάντηση ή το αρχείο ενημέρωσης είναι κενό.",
        "Δεν ήταν δυνατός ο έλεγχος ενημερώσεων. Ελέγξτε τη σύνδεση στο Internet.",
        "Δεν ήταν δυνατή η λήψη της ενημέρωσης.",
        "Το μέγεθος του αρχείου ενημέρωσης δεν είναι έγκυρο.",
        "Η λήψη είναι ελλιπής. Δοκιμάστε ξανά.",
        "Το αποτύπωμα του αρχείου δεν ταιριάζει. Η εγκατάσταση ακυρώθηκε.",
        "Οι πληροφορίες έκδοσης που λήφθηκαν δεν είναι έγκυρες.",
        "Το αποτύπωμα ασφαλείας της ενημέρωσης δεν είναι έγκυρο."
    ),
    DomAppLanguage.SIMPLIFIED_CHINESE to updateRow(
        "检查", "下载", "安装", "允许",
        "正在检查新版本…",
        "你已在使用最新可用版本。",
        "版本 {value} 已可用。",
        "正在安全下载版本 {value}…",
        "文件已验证。可以开始安装。",
        "请允许 DF PLAYER PRO 安装此更新，然后返回这里。",
        "无法打开 Android 安装程序。",
        "无法打开安装权限设置。",
        "此更新不是来自官方地址。",
        "更新服务器暂时不可用。",
        "更新响应或文件为空。",
        "无法检查更新。请检查网络连接。",
        "无法下载更新。",
        "更新文件大小无效。",
        "下载不完整。请重试。",
        "文件指纹不匹配。已取消安装。",
        "收到的版本信息无效。",
        "更新的安全指纹无效。"
    ),
    DomAppLanguage.HINDI to updateRow(
        "जाँचें", "डाउनलोड करें", "इंस्टॉल करें", "अनुमति दें",
        "नया संस्करण खोजा जा रहा है…",
        "आपके पास पहले से नवीनतम उपलब्ध संस्करण है।",
        "संस्करण {value} उपलब्ध है।",
        "संस्करण {value} सुरक्षित रूप से डाउनलोड हो रहा है…",
        "फ़ाइल सत्यापित है। आप इंस्टॉलेशन शुरू कर सकते हैं।",
        "DF PLAYER PRO को यह अपडेट इंस्टॉल करने की अनुमति दें, फिर यहाँ लौटें।",
        "Android इंस्टॉलर नहीं खुल सका।",
        "इंस्टॉलेशन की अनुमतियाँ नहीं खुल सकीं।",
        "अपडेट किसी आधिकारिक पते से नहीं आया है।",
        "अपडेट सर्वर अभी उपलब्ध नहीं है।",
        "अपडेट का जवाब या फ़ाइल खाली है।",
        "अपडेट नहीं खोज सके। इंटरनेट कनेक्शन जाँचें।",
        "अपडेट डाउनलोड नहीं हो सका।",
        "अपडेट फ़ाइल का आकार अमान्य है।",
        "डाउनलोड अधूरा है। कृपया फिर कोशिश करें।",
        "फ़ाइल का फ़िंगरप्रिंट मेल नहीं खाता। इंस्टॉलेशन रद्द कर दिया गया।",
        "प्राप्त संस्करण जानकारी अमान्य है।",
        "अपडेट का सुरक्षा फ़िंगरप्रिंट अमान्य है।"
    ),
    DomAppLanguage.INDONESIAN to updateRow(
        "PERIKSA", "UNDUH", "INSTAL", "IZINKAN",
        "Memeriksa versi baru…",
        "Anda sudah menggunakan versi terbaru yang tersedia.",
        "Versi {value} tersedia.",
        "Mengunduh versi {value} dengan aman…",
        "Berkas terverifikasi. Anda dapat memulai instalasi.",
        "Izinkan DF PLAYER PRO menginstal pembaruan ini, lalu kembali ke sini.",
        "Tidak dapat membuka penginstal Android.",
        "Tidak dapat membuka izin instalasi.",
        "Pembaruan tidak berasal dari alamat resmi.",
        "Server pembaruan sementara tidak tersedia.",
        "Respons atau berkas pembaruan kosong.",
        "Tidak dapat memeriksa pembaruan. Periksa koneksi Internet.",
        "Tidak dapat mengunduh pembaruan.",
        "Ukuran berkas pembaruan tidak valid.",
        "Unduhan belum lengkap. Silakan coba lagi.",
        "Sidik jari berkas tidak cocok. Instalasi dibatalkan.",
        "Informasi versi yang diterima tidak valid.",
        "Sidik jari keamanan pembaruan tidak valid."
    ),
    DomAppLanguage.VIETNAMESE to updateRow(
        "KIỂM TRA", "TẢI XUỐNG", "CÀI ĐẶT", "CHO PHÉP",
        "Đang tìm phiên bản mới…",
        "Bạn đã có phiên bản mới nhất hiện có.",
        "Đã có phiên bản {value}.",
        "Đang tải an toàn phiên bản {value}…",
        "Tệp đã xác minh. Bạn có thể bắt đầu cài đặt.",
        "Cho phép DF PLAYER PRO cài bản cập nhật này, rồi quay lại đây.",
        "Không thể mở trình cài đặt Android.",
        "Không thể mở quyền cài đặt.",
        "Bản cập nhật không đến từ địa chỉ chính thức.",
        "Máy chủ cập nhật tạm thời không khả dụng.",
        "Phản hồi hoặc tệp cập nhật trống.",
        "Không thể kiểm tra cập nhật. Hãy kiểm tra kết nối Internet.",
        "Không thể tải bản cập nhật.",
        "Kích thước tệp cập nhật không hợp lệ.",
        "Tải xuống chưa hoàn tất. Vui lòng thử lại.",
        "Dấu vân tay của tệp không khớp. Đã hủy cài đặt.",
        "Thông tin phiên bản nhận được không hợp lệ.",
        "Dấu vân tay bảo mật của bản cập nhật không hợp lệ."
    ),
    DomAppLanguage.THAI to updateRow(
        "ตรวจสอบ", "ดาวน์โหลด", "ติดตั้ง", "อนุญาต",
        "กำลังตรวจสอบเวอร์ชันใหม่…",
        "คุณใช้เวอร์ชันล่าสุดที่มีแล้ว",
        "มีเวอร์ชัน {value} ให้ใช้งาน",
        "กำลังดาวน์โหลดเวอร์ชัน {value} อย่างปลอดภัย…",
        "ตรวจสอบไฟล์แล้ว คุณเริ่มติดตั้งได้",
        "อนุญาตให้ DF PLAYER PRO ติดตั้งอัปเดตนี้ แล้วกลับมาที่นี่",
        "เปิดโปรแกรมติดตั้ง Android ไม่ได้",
        "เปิดสิทธิ์การติดตั้งไม่ได้",
        "อัปเดตไม่ได้มาจากที่อยู่อย่างเป็นทางการ",
        "เซิร์ฟเวอร์อัปเดตใช้งานไม่ได้ชั่วคราว",
        "การตอบกลับหรือไฟล์อัปเดตว่างเปล่า",
        "ตรวจสอบอัปเดตไม่ได้ โปรดตรวจสอบอินเทอร์เน็ต",
        "ดาวน์โหลดอัปเดตไม่ได้",
        "ขนาดไฟล์อัปเดตไม่ถูกต้อง",
        "ดาวน์โหลดยังไม่ครบ โปรดลองอีกครั้ง",
        "ลายนิ้วมือของไฟล์ไม่ตรงกัน ยกเลิกการติดตั้งแล้ว",
        "ข้อมูลเวอร์ชันที่ได้รับไม่ถูกต้อง",
        "ลายนิ้วมือความปลอดภัยของอัปเดตไม่ถูกต้อง"
    ),
    DomAppLanguage.JAPANESE to updateRow(
        "確認", "ダウンロード", "インストール", "許可",
        "新しいバージョンを確認中…",
        "すでに最新の利用可能なバージョンです。",
        "バージョン {value} が利用可能です。",
        "バージョン {value} を安全にダウンロード中…",
        "ファイルを検証しました。インストールを開始できます。",
        "DF PLAYER PRO にこの更新のインストールを許可してから、ここに戻ってください。",
        "Android インストーラーを開けません。",
        "インストール権限の設定を開けません。",
        "更新元が公式アドレスではありません。",
        "更新サーバーは一時的に利用できません。",
        "更新の応答またはファイルが空です。",
        "更新を確認できません。インターネット接続を確認してください。",
        "更新をダウンロードできません。",
        "更新ファイルのサイズが無効です。",
        "ダウンロードが未完了です。再試行してください。",
        "ファイルのフィンガープリントが一致しません。インストールを中止しました。",
        "受信したバージョン情報が無効です。",
        "更新のセキュリティフィンガープリントが無効です。"
    ),
    DomAppLanguage.KOREAN to updateRow(
        "확인", "다운로드", "설치", "허용",
        "새 버전 확인 중…",
        "이미 사용 가능한 최신 버전입니다.",
        "{value} 버전을 사용할 수 있습니다.",
        "{value} 버전을 안전하게 다운로드 중…",
        "파일을 확인했습니다. 설치를 시작할 수 있습니다.",
        "DF PLAYER PRO가 이 업데이트를 설치하도록 허용한 후 여기로 돌아오세요.",
        "Android 설치 프로그램을 열 수 없습니다.",
        "설치 권한 설정을 열 수 없습니다.",
        "공식 주소에서 제공된 업데이트가 아닙니다.",
        "업데이트 서버를 일시적으로 사용할 수 없습니다.",
        "업데이트 응답 또는 파일이 비어 있습니다.",
        "업데이트를 확인할 수 없습니다. 인터넷 연결을 확인하세요.",
        "업데이트를 다운로드할 수 없습니다.",
        "업데이트 파일 크기가 올바르지 않습니다.",
        "다운로드가 완료되지 않았습니다. 다시 시도하세요.",
        "파일 지문이 일치하지 않습니다. 설치가 취소되었습니다.",
        "받은 버전 정보가 올바르지 않습니다.",
        "업데이트 보안 지문이 올바르지 않습니다."
    ),
    DomAppLanguage.LINGALA to updateRow(
        "LUKA", "ZWA", "TYA", "PESA NDINGISA",
        "Ezali koluka version ya sika…",
        "Ozali déjà na version ya sika oyo ezali.",
        "Version {value} ezali.",
        "Ezali kozwa version {value} na libateli…",
        "Fisyé etalelami. Okoki kobanda kotya.",
        "Pesá DF PLAYER PRO ndingisa ya kotya mise à jour oyo, mpe zongá awa.",
        "Ekoki kofungola etyeli ya Android te.",
        "Ekoki kofungola ndingisa ya kotya te.",
        "Mise à jour euti na adresse officielle te.",
        "Serveur ya mise à jour ezali naino te.",
        "Eyano to fisyé ya mise à jour ezali mpamba.",
        "Ekoki koluka mise à jour te. Talá connexion Internet.",
        "Ekoki kozwa mise à jour te.",
        "Bonene ya fisyé ya mise à jour ezali malamu te.",
        "Kozwa fisyé esili te. Meká lisusu.",
        "Elembo ya fisyé ekokani te. Kotya elongolami.",
        "Ba informations ya version oyo eyami ezali malamu te.",
        "Elembo ya libateli ya mise à jour ezali malamu te."
    ),
    DomAppLanguage.SWAHILI to updateRow(
        "ANGALIA", "PAKUA", "SAKINISHA", "RUHUSU",
        "Inatafuta toleo jipya…",
        "Tayari una toleo jipya zaidi linalopatikana.",
        "Toleo {value} linapatikana.",
        "Inapakua toleo {value} kwa usalama…",
        "Faili imethibitishwa. Unaweza kuanza usakinishaji.",
        "Ruhusu DF PLAYER PRO kusakinisha sasisho hili, kisha urudi hapa.",
        "Haiwezi kufungua kisakinishaji cha Android.",
        "Haiwezi kufungua ruhusa za usakinishaji.",
        "Sasisho halitoki kwenye anwani rasmi.",
        "Seva ya masasisho haipatikani kwa sasa.",
        "Jibu au faili ya sasisho haina kitu.",
        "Haiwezi kutafuta masasisho. Angalia muunganisho wa Intaneti.",
        "Haiwezi kupakua sasisho.",
        "Ukubwa wa faili ya sasisho si sahihi.",
        "Upakuaji haujakamilika. Tafadhali jaribu tena.",
        "Alama ya faili hailingani. Usakinishaji umeghairiwa.",
        "Taarifa za toleo zilizopokelewa si sahihi.",
        "Alama ya usalama ya sasisho si sahihi."
    ),
    DomAppLanguage.KITUBA to updateRow(
        "SOSÁ", "BAKA", "TYA", "PESA NSWA",
        "Ke sosa version ya mpa…",
        "Nge kele déjà na version ya mpa yina kele.",
        "Version {value} kele.",
        "Ke baka version {value} na lutaninu…",
        "Fisyé me talama. Nge lenda banda kutya.",
        "Pesa DF PLAYER PRO nswa ya kutya mise à jour yayi, mpe vutuka awa.",
        "Lenda kangula kityelo ya Android ve.",
        "Lenda kangula nswa ya kutya ve.",
        "Mise à jour me katuka na adresse officielle ve.",
        "Serveur ya mise à jour kele ntete ve.",
        "Mvutu to fisyé ya mise à jour kele ya mpamba.",
        "Lenda sosa mise à jour ve. Tala connexion Internet.",
        "Lenda baka mise à jour ve.",
        "Nene ya fisyé ya mise à jour kele mbote ve.",
        "Kubaka fisyé me mana ve. Meka diaka.",
        "Kidimbu ya fisyé me wakana ve. Kutya me katuka.",
        "Ba informations ya version yina me kwisa kele mbote ve.",
        "Kidimbu ya lutaninu ya mise à jour kele mbote ve."
    )
)

/**
 * Turns one language's strings into a key-to-text map by position: the first string goes to the
 * first DomUpdateTextKey entry, the second to the second, and so on in declaration order. In every
 * row of the table the four short upper-case button labels come first, followed by the longer
 * status and error messages, and a new key therefore needs its string added at the matching
 * position in every row. Nothing checks meaning, so two swapped strings in a row are accepted and
 * then shown under each other's keys.
 */
private fun updateRow(vararg labels: String): Map<DomUpdateTextKey, String> {
    // zip stops at the shorter of its two inputs, so without this check a row with a missing or
    // extra string would silently drop keys or strings. The check turns such a mismatch into an
    // IllegalArgumentException while updateTranslations is being built. Because that property is a
    // top-level initialiser, the failure comes up on the first use of anything that reads the
    // table, not at the row that is wrong.
    require(labels.size == DomUpdateTextKey.entries.size)
    // Once the sizes match, every key receives exactly one string. Enum entries are distinct, so
    // toMap never has duplicate keys to merge, and the resulting map holds as many pairs as
    // DomUpdateTextKey has entries.
    return DomUpdateTextKey.entries.zip(labels.toList()).toMap()
}

/**
 * Non-composable lookup, usable from code that runs outside composition as long as it passes the
 * language itself. The result is the raw template, so strings that hold "{value}" come back with
 * the placeholder still in them. Those strings go through domUpdateValue when a value has to be
 * filled in.
 */
internal fun domUpdateText(language: DomAppLanguage, key: DomUpdateTextKey): String {
    // The table has no row for AMERICAN_ENGLISH, so that language is read from the ENGLISH row and
    // both show identical update texts. Every other language is used as it is, and it needs its
    // own row in updateTranslations.
    val normalized = if (language == DomAppLanguage.AMERICAN_ENGLISH) DomAppLanguage.ENGLISH else language
    // getValue throws NoSuchElementException instead of returning null, so a language with no row
    // fails here and does not fall back to another language. The inner lookup by key cannot fail
    // for a row that was built, because updateRow's size check means each row maps every
    // DomUpdateTextKey entry.
    return updateTranslations.getValue(normalized).getValue(key)
}

/**
 * Takes the language from LocalDomLanguageController at the point of composition, so it can only
 * be called from composable code. Code running outside composition has to pass the language
 * explicitly to the overload above.
 */
@Composable
internal fun domUpdateText(key: DomUpdateTextKey): String =
    domUpdateText(LocalDomLanguageController.current.language, key)

/**
 * Looks up the template for the language and replaces every literal "{value}" with the given text.
 * Strings without the placeholder come back unchanged. The placeholder sits at a different place
 * depending on the language: it is in the middle of the ENGLISH "Version {value} is available."
 * and at the start of the TURKISH "{value} sürümü kullanılabilir.". For example, with ENGLISH and
 * "2.4.1" the first gives "Version 2.4.1 is available.", and with TURKISH and the same value the
 * second gives "2.4.1 sürümü kullanılabilir.". This is why the value is substituted in place
 * rather than appended to a fixed prefix.
 */
internal fun domUpdateValue(language: DomAppLanguage, key: DomUpdateTextKey, value: String): String =
    domUpdateText(language, key).replace("{value}", value)

/**
 * Composable form of domUpdateValue. It reads the language from LocalDomLanguageController in the
 * same way as the composable domUpdateText, then applies the same single-pass "{value}"
 * substitution.
 */
@Composable
internal fun domUpdateValue(key: DomUpdateTextKey, value: String): String =
    domUpdateValue(LocalDomLanguageController.current.language, key, value)
