/*
 * Builds the localized text for the parental-control PIN screens. The data class holds one String
 * per label, message or button. parentalControlStrings maps each app language to one fully filled
 * instance, so callers read fields by name rather than by key. Every branch is a constructor call
 * with 31 positional arguments. The source lines in each branch follow a fixed grouping: status
 * labels (5), action buttons (6), dialog title and description pairs (6), keypad buttons (3),
 * error messages (6) and success messages (5).
 */
package com.miberix.miberix

/**
 * No field has a default value, so adding a field fails compilation until every branch of
 * parentalControlStrings supplies it. Every field is a String, so the compiler cannot catch two
 * swapped positional arguments. A swap only shows up as wrong text on screen. Several descriptions
 * and invalidPin write the digit count "4" literally in each language. A different PIN length
 * therefore means editing every branch.
 */
data class ParentalControlStrings(
    val title: String,
    val configured: String,
    val notConfigured: String,
    val enabled: String,
    val disabled: String,
    val createPin: String,
    val enableProtection: String,
    val disableProtection: String,
    val changePin: String,
    val deletePin: String,
    val close: String,
    val currentPinTitle: String,
    val currentPinDescription: String,
    val newPinTitle: String,
    val newPinDescription: String,
    val confirmPinTitle: String,
    val confirmPinDescription: String,
    val deleteKey: String,
    val validate: String,
    val cancel: String,
    val invalidPin: String,
    val incorrectPin: String,
    val pinMismatch: String,
    val saveError: String,
    val storageError: String,
    val retryLater: String,
    val pinCreated: String,
    val pinChanged: String,
    val pinDeleted: String,
    val protectionEnabled: String,
    val protectionDisabled: String,
)

/**
 * Having no else branch, this when must list every DomAppLanguage value. English and American
 * English share one block. Arguments are positional, in the field order of ParentalControlStrings;
 * retryLater is a prefix that the countdown (" 30 s.") follows.
 */
fun parentalControlStrings(language: DomAppLanguage): ParentalControlStrings = when (language) {
    /**
     * As in every branch, the six source lines match the six field groups in the overview.
     * Counting 5, 6, 6, 3, 6 and 5 arguments gives the 31 fields. The straight apostrophes in
     * "d'enregistrer" and "L'archiviazione" need no escaping inside Kotlin double-quoted strings.
     */
    DomAppLanguage.FRENCH -> ParentalControlStrings(
        "Contrôle parental", "Configuré", "Non configuré", "Activé", "Désactivé",
        "Créer un code PIN", "Activer la protection", "Désactiver la protection", "Modifier le code PIN", "Supprimer le code PIN", "Fermer",
        "Code PIN actuel", "Saisissez votre code PIN actuel à 4 chiffres.", "Nouveau code PIN", "Choisissez un code PIN à 4 chiffres.", "Confirmer le code PIN", "Saisissez à nouveau le nouveau code PIN.",
        "Effacer", "Valider", "Annuler",
        "Le code PIN doit contenir 4 chiffres.", "Code PIN incorrect.", "Les codes PIN ne correspondent pas.", "Impossible d'enregistrer le code PIN.", "Le stockage sécurisé est indisponible. Réessayez.", "Trop de tentatives. Réessayez dans",
        "Code PIN créé.", "Code PIN modifié.", "Code PIN supprimé.", "Protection parentale activée.", "Protection parentale désactivée."
    )
    /**
     * One constructor call serves both enum values, so both get identical text. Giving American
     * English its own wording means splitting this into two branches, each with all 31 arguments.
     * With the countdown appended, retryLater reads "Too many attempts. Try again in 30 s."
     */
    DomAppLanguage.ENGLISH, DomAppLanguage.AMERICAN_ENGLISH -> ParentalControlStrings(
        "Parental control", "Configured", "Not configured", "Enabled", "Disabled",
        "Create PIN code", "Enable protection", "Disable protection", "Change PIN code", "Delete PIN code", "Close",
        "Current PIN code", "Enter your current 4-digit PIN code.", "New PIN code", "Choose a 4-digit PIN code.", "Confirm PIN code", "Enter the new PIN code again.",
        "Clear", "Validate", "Cancel",
        "The PIN code must contain 4 digits.", "Incorrect PIN code.", "The PIN codes do not match.", "Unable to save the PIN code.", "Secure storage is unavailable. Try again.", "Too many attempts. Try again in",
        "PIN code created.", "PIN code changed.", "PIN code deleted.", "Parental protection enabled.", "Parental protection disabled."
    )
    /**
     * With the countdown appended, retryLater reads "Demasiados intentos. Vuelve a intentarlo en
     * 30 s.". Here storageError is among the longest values in its group, so any layout that shows
     * it needs room for the full sentence.
     */
    DomAppLanguage.SPANISH -> ParentalControlStrings(
        "Control parental", "Configurado", "No configurado", "Activado", "Desactivado",
        "Crear código PIN", "Activar la protección", "Desactivar la protección", "Cambiar el código PIN", "Eliminar el código PIN", "Cerrar",
        "Código PIN actual", "Introduce tu código PIN actual de 4 dígitos.", "Nuevo código PIN", "Elige un código PIN de 4 dígitos.", "Confirmar código PIN", "Vuelve a introducir el nuevo código PIN.",
        "Borrar", "Validar", "Cancelar",
        "El código PIN debe tener 4 dígitos.", "Código PIN incorrecto.", "Los códigos PIN no coinciden.", "No se puede guardar el código PIN.", "El almacenamiento seguro no está disponible. Inténtalo de nuevo.", "Demasiados intentos. Vuelve a intentarlo en",
        "Código PIN creado.", "Código PIN modificado.", "Código PIN eliminado.", "Protección parental activada.", "Protección parental desactivada."
    )
    /**
     * This branch is separate from PORTUGUESE_BRAZIL and differs from it in several fields.
     * Examples are "Controlo" versus "Controle", "Eliminar" versus "Excluir", and the retryLater
     * ending "dentro de" versus "em". Edits to one Portuguese branch do not carry over to the
     * other.
     */
    DomAppLanguage.PORTUGUESE_PORTUGAL -> ParentalControlStrings(
        "Controlo parental", "Configurado", "Não configurado", "Ativado", "Desativado",
        "Criar código PIN", "Ativar a proteção", "Desativar a proteção", "Alterar o código PIN", "Eliminar o código PIN", "Fechar",
        "Código PIN atual", "Introduza o seu código PIN atual de 4 dígitos.", "Novo código PIN", "Escolha um código PIN de 4 dígitos.", "Confirmar código PIN", "Introduza novamente o novo código PIN.",
        "Apagar", "Validar", "Cancelar",
        "O código PIN deve ter 4 dígitos.", "Código PIN incorreto.", "Os códigos PIN não coincidem.", "Não é possível guardar o código PIN.", "O armazenamento seguro está indisponível. Tente novamente.", "Demasiadas tentativas. Tente novamente dentro de",
        "Código PIN criado.", "Código PIN alterado.", "Código PIN eliminado.", "Proteção parental ativada.", "Proteção parental desativada."
    )
    /**
     * Brazilian wording uses "Excluir" for deletePin and pinDeleted, and "salvar" in saveError.
     * With the countdown appended, retryLater reads "Tente novamente em 30 s."
     */
    DomAppLanguage.PORTUGUESE_BRAZIL -> ParentalControlStrings(
        "Controle parental", "Configurado", "Não configurado", "Ativado", "Desativado",
        "Criar código PIN", "Ativar a proteção", "Desativar a proteção", "Alterar o código PIN", "Excluir o código PIN", "Fechar",
        "Código PIN atual", "Digite seu código PIN atual de 4 dígitos.", "Novo código PIN", "Escolha um código PIN de 4 dígitos.", "Confirmar código PIN", "Digite o novo código PIN novamente.",
        "Apagar", "Validar", "Cancelar",
        "O código PIN deve ter 4 dígitos.", "Código PIN incorreto.", "Os códigos PIN não coincidem.", "Não foi possível salvar o código PIN.", "O armazenamento seguro está indisponível. Tente novamente.", "Muitas tentativas. Tente novamente em",
        "Código PIN criado.", "Código PIN alterado.", "Código PIN excluído.", "Proteção parental ativada.", "Proteção parental desativada."
    )
    /**
     * Here deleteKey ("Löschen") is the same word as the verb in deletePin. Likewise, validate
     * ("Bestätigen") matches the verb in confirmPinTitle. These repeats are easy to misplace when
     * editing the positional list.
     */
    DomAppLanguage.GERMAN -> ParentalControlStrings(
        "Kindersicherung", "Eingerichtet", "Nicht eingerichtet", "Aktiviert", "Deaktiviert",
        "PIN-Code erstellen", "Schutz aktivieren", "Schutz deaktivieren", "PIN-Code ändern", "PIN-Code löschen", "Schließen",
        "Aktueller PIN-Code", "Geben Sie Ihren aktuellen 4-stelligen PIN-Code ein.", "Neuer PIN-Code", "Wählen Sie einen 4-stelligen PIN-Code.", "PIN-Code bestätigen", "Geben Sie den neuen PIN-Code erneut ein.",
        "Löschen", "Bestätigen", "Abbrechen",
        "Der PIN-Code muss 4 Ziffern enthalten.", "Falscher PIN-Code.", "Die PIN-Codes stimmen nicht überein.", "Der PIN-Code konnte nicht gespeichert werden.", "Sicherer Speicher ist nicht verfügbar. Versuchen Sie es erneut.", "Zu viele Versuche. Erneut versuchen in",
        "PIN-Code erstellt.", "PIN-Code geändert.", "PIN-Code gelöscht.", "Kindersicherung aktiviert.", "Kindersicherung deaktiviert."
    )
    /**
     * Here deleteKey is "Cancella" (clear) while cancel is "Annulla". The two are adjacent in the
     * keypad group and have similar spelling, so their positions matter.
     */
    DomAppLanguage.ITALIAN -> ParentalControlStrings(
        "Controllo parentale", "Configurato", "Non configurato", "Attivato", "Disattivato",
        "Crea codice PIN", "Attiva la protezione", "Disattiva la protezione", "Modifica il codice PIN", "Elimina il codice PIN", "Chiudi",
        "Codice PIN attuale", "Inserisci il tuo codice PIN attuale di 4 cifre.", "Nuovo codice PIN", "Scegli un codice PIN di 4 cifre.", "Conferma codice PIN", "Inserisci di nuovo il nuovo codice PIN.",
        "Cancella", "Convalida", "Annulla",
        "Il codice PIN deve contenere 4 cifre.", "Codice PIN errato.", "I codici PIN non corrispondono.", "Impossibile salvare il codice PIN.", "L'archiviazione sicura non è disponibile. Riprova.", "Troppi tentativi. Riprova tra",
        "Codice PIN creato.", "Codice PIN modificato.", "Codice PIN eliminato.", "Protezione parentale attivata.", "Protezione parentale disattivata."
    )
    /**
     * Unlike most branches, retryLater ends with a colon, so the appended countdown reads
     * "bekleyin: 30 s." Here deleteKey ("Sil") is also the verb in deletePin.
     */
    DomAppLanguage.TURKISH -> ParentalControlStrings(
        "Ebeveyn denetimi", "Yapılandırıldı", "Yapılandırılmadı", "Etkin", "Devre dışı",
        "PIN kodu oluştur", "Korumayı etkinleştir", "Korumayı devre dışı bırak", "PIN kodunu değiştir", "PIN kodunu sil", "Kapat",
        "Mevcut PIN kodu", "Mevcut 4 haneli PIN kodunuzu girin.", "Yeni PIN kodu", "4 haneli bir PIN kodu seçin.", "PIN kodunu onayla", "Yeni PIN kodunu tekrar girin.",
        "Sil", "Doğrula", "İptal",
        "PIN kodu 4 haneden oluşmalıdır.", "Yanlış PIN kodu.", "PIN kodları eşleşmiyor.", "PIN kodu kaydedilemedi.", "Güvenli depolama kullanılamıyor. Tekrar deneyin.", "Çok fazla deneme. Tekrar denemek için bekleyin:",
        "PIN kodu oluşturuldu.", "PIN kodu değiştirildi.", "PIN kodu silindi.", "Ebeveyn koruması etkinleştirildi.", "Ebeveyn koruması devre dışı bırakıldı."
    )
    /**
     * Dutch writes "pincode" as one word, unlike the "PIN" token most other branches keep. Here
     * validate ("Bevestigen") matches the verb in confirmPinTitle.
     */
    DomAppLanguage.DUTCH -> ParentalControlStrings(
        "Ouderlijk toezicht", "Ingesteld", "Niet ingesteld", "Ingeschakeld", "Uitgeschakeld",
        "Pincode aanmaken", "Beveiliging inschakelen", "Beveiliging uitschakelen", "Pincode wijzigen", "Pincode verwijderen", "Sluiten",
        "Huidige pincode", "Voer je huidige 4-cijferige pincode in.", "Nieuwe pincode", "Kies een 4-cijferige pincode.", "Pincode bevestigen", "Voer de nieuwe pincode opnieuw in.",
        "Wissen", "Bevestigen", "Annuleren",
        "De pincode moet uit 4 cijfers bestaan.", "Onjuiste pincode.", "De pincodes komen niet overeen.", "De pincode kan niet worden opgeslagen.", "Beveiligde opslag is niet beschikbaar. Probeer het opnieuw.", "Te veel pogingen. Probeer het opnieuw over",
        "Pincode aangemaakt.", "Pincode gewijzigd.", "Pincode verwijderd.", "Ouderlijk toezicht ingeschakeld.", "Ouderlijk toezicht uitgeschakeld."
    )
    /**
     * With the countdown appended, retryLater reads "Повторите через 30 s.". The Latin unit from
     * the countdown follows Cyrillic text.
     */
    DomAppLanguage.RUSSIAN -> ParentalControlStrings(
        "Родительский контроль", "Настроен", "Не настроен", "Включён", "Выключен",
        "Создать PIN-код", "Включить защиту", "Отключить защиту", "Изменить PIN-код", "Удалить PIN-код", "Закрыть",
        "Текущий PIN-код", "Введите текущий 4-значный PIN-код.", "Новый PIN-код", "Выберите 4-значный PIN-код.", "Подтвердите PIN-код", "Введите новый PIN-код ещё раз.",
        "Стереть", "Подтвердить", "Отмена",
        "PIN-код должен состоять из 4 цифр.", "Неверный PIN-код.", "PIN-коды не совпадают.", "Не удалось сохранить PIN-код.", "Защищённое хранилище недоступно. Повторите попытку.", "Слишком много попыток. Повторите через",
        "PIN-код создан.", "PIN-код изменён.", "PIN-код удалён.", "Родительская защита включена.", "Родительская защита отключена."
    )
    /**
     * Here enabled and disabled use feminine forms ("Włączona", "Wyłączona"). With the countdown
     * appended, retryLater ends "Spróbuj ponownie za 30 s."
     */
    DomAppLanguage.POLISH -> ParentalControlStrings(
        "Kontrola rodzicielska", "Skonfigurowano", "Nie skonfigurowano", "Włączona", "Wyłączona",
        "Utwórz kod PIN", "Włącz ochronę", "Wyłącz ochronę", "Zmień kod PIN", "Usuń kod PIN", "Zamknij",
        "Obecny kod PIN", "Wpisz obecny 4-cyfrowy kod PIN.", "Nowy kod PIN", "Wybierz 4-cyfrowy kod PIN.", "Potwierdź kod PIN", "Wpisz ponownie nowy kod PIN.",
        "Wyczyść", "Zatwierdź", "Anuluj",
        "Kod PIN musi mieć 4 cyfry.", "Nieprawidłowy kod PIN.", "Kody PIN nie są zgodne.", "Nie można zapisać kodu PIN.", "Bezpieczny magazyn jest niedostępny. Spróbuj ponownie.", "Zbyt wiele prób. Spróbuj ponownie za",
        "Kod PIN utworzony.", "Kod PIN zmieniony.", "Kod PIN usunięty.", "Ochrona rodzicielska włączona.", "Ochrona rodzicielska wyłączona."
    )
    /**
     * Here deleteKey ("Șterge") is the same word that starts deletePin. The strings use
     * comma-below letters such as "ș" and "ț", written directly in the source.
     */
    DomAppLanguage.ROMANIAN -> ParentalControlStrings(
        "Control parental", "Configurat", "Neconfigurat", "Activat", "Dezactivat",
        "Creează cod PIN", "Activează protecția", "Dezactivează protecția", "Schimbă codul PIN", "Șterge codul PIN", "Închide",
        "Codul PIN actual", "Introduceți codul PIN actual din 4 cifre.", "Cod PIN nou", "Alegeți un cod PIN din 4 cifre.", "Confirmați codul PIN", "Introduceți din nou noul cod PIN.",
        "Șterge", "Validează", "Anulează",
        "Codul PIN trebuie să conțină 4 cifre.", "Cod PIN incorect.", "Codurile PIN nu se potrivesc.", "Codul PIN nu poate fi salvat.", "Stocarea securizată nu este disponibilă. Reîncercați.", "Prea multe încercări. Reîncercați peste",
        "Cod PIN creat.", "Cod PIN modificat.", "Cod PIN șters.", "Protecția parentală a fost activată.", "Protecția parentală a fost dezactivată."
    )
    /**
     * Here deleteKey is "Стерти" (erase), distinct from the verb "Видалити" used in deletePin.
     * With the countdown appended, retryLater reads "Спробуйте знову через 30 s."
     */
    DomAppLanguage.UKRAINIAN -> ParentalControlStrings(
        "Батьківський контроль", "Налаштовано", "Не налаштовано", "Увімкнено", "Вимкнено",
        "Створити PIN-код", "Увімкнути захист", "Вимкнути захист", "Змінити PIN-код", "Видалити PIN-код", "Закрити",
        "Поточний PIN-код", "Введіть поточний 4-значний PIN-код.", "Новий PIN-код", "Виберіть 4-значний PIN-код.", "Підтвердьте PIN-код", "Введіть новий PIN-код ще раз.",
        "Стерти", "Підтвердити", "Скасувати",
        "PIN-код має складатися з 4 цифр.", "Неправильний PIN-код.", "PIN-коди не збігаються.", "Не вдалося зберегти PIN-код.", "Захищене сховище недоступне. Спробуйте ще раз.", "Забагато спроб. Спробуйте знову через",
        "PIN-код створено.", "PIN-код змінено.", "PIN-код видалено.", "Батьківський захист увімкнено.", "Батьківський захист вимкнено."
    )
    /**
     * Some values here are long; storageError is the longest in this branch. Screens showing these
     * messages need to allow for text that runs well beyond the English length.
     */
    DomAppLanguage.GREEK -> ParentalControlStrings(
        "Γονικός έλεγχος", "Ρυθμισμένο", "Μη ρυθμισμένο", "Ενεργό", "Ανενεργό",
        "Δημιουργία κωδικού PIN", "Ενεργοποίηση προστασίας", "Απενεργοποίηση προστασίας", "Αλλαγή κωδικού PIN", "Διαγραφή κωδικού PIN", "Κλείσιμο",
        "Τρέχων κωδικός PIN", "Εισαγάγετε τον τρέχοντα 4ψήφιο κωδικό PIN.", "Νέος κωδικός PIN", "Επιλέξτε έναν 4ψήφιο κωδικό PIN.", "Επιβεβαίωση κωδικού PIN", "Εισαγάγετε ξανά τον νέο κωδικό PIN.",
        "Σβήσιμο", "Επικύρωση", "Ακύρωση",
        "Ο κωδικός PIN πρέπει να έχει 4 ψηφία.", "Λανθασμένος κωδικός PIN.", "Οι κωδικοί PIN δεν ταιριάζουν.", "Δεν είναι δυνατή η αποθήκευση του κωδικού PIN.", "Ο ασφαλής χώρος αποθήκευσης δεν είναι διαθέσιμος. Δοκιμάστε ξανά.", "Πάρα πολλές προσπάθειες. Δοκιμάστε ξανά σε",
        "Ο κωδικός PIN δημιουργήθηκε.", "Ο κωδικός PIN άλλαξε.", "Ο κωδικός PIN διαγράφηκε.", "Η γονική προστασία ενεργοποιήθηκε.", "Η γονική προστασία απενεργοποιήθηκε."
    )
    /**
     * Sentences end with the full-width "。", and a space separates "PIN" from the following
     * characters. The appended countdown produces "请等待 30 s." Here validate ("确认") is also the
     * start of confirmPinTitle.
     */
    DomAppLanguage.SIMPLIFIED_CHINESE -> ParentalControlStrings(
        "家长控制", "已设置", "未设置", "已启用", "已停用",
        "创建 PIN 码", "启用保护", "停用保护", "更改 PIN 码", "删除 PIN 码", "关闭",
        "当前 PIN 码", "请输入当前的 4 位 PIN 码。", "新 PIN 码", "请选择一个 4 位 PIN 码。", "确认 PIN 码", "请再次输入新的 PIN 码。",
        "清除", "确认", "取消",
        "PIN 码必须为 4 位数字。", "PIN 码错误。", "两次输入的 PIN 码不一致。", "无法保存 PIN 码。", "安全存储不可用。请重试。", "尝试次数过多。请等待",
        "PIN 码已创建。", "PIN 码已更改。", "PIN 码已删除。", "家长保护已启用。", "家长保护已停用。"
    )
    /**
     * Sentences end with "।" rather than a period. As in the Turkish branch, retryLater ends with
     * a colon before the countdown. Here close ("बंद करें") contains disabled ("बंद") as its first
     * word.
     */
    DomAppLanguage.HINDI -> ParentalControlStrings(
        "पैरेंटल कंट्रोल", "सेट है", "सेट नहीं है", "चालू", "बंद",
        "PIN कोड बनाएँ", "सुरक्षा चालू करें", "सुरक्षा बंद करें", "PIN कोड बदलें", "PIN कोड हटाएँ", "बंद करें",
        "वर्तमान PIN कोड", "अपना वर्तमान 4 अंकों का PIN कोड दर्ज करें।", "नया PIN कोड", "4 अंकों का PIN कोड चुनें।", "PIN कोड की पुष्टि करें", "नया PIN कोड फिर से दर्ज करें।",
        "मिटाएँ", "पुष्टि करें", "रद्द करें",
        "PIN कोड में 4 अंक होने चाहिए।", "गलत PIN कोड।", "PIN कोड मेल नहीं खाते।", "PIN कोड सहेजा नहीं जा सका।", "सुरक्षित स्टोरेज उपलब्ध नहीं है। फिर से कोशिश करें।", "बहुत अधिक प्रयास। फिर से कोशिश करें:",
        "PIN कोड बनाया गया।", "PIN कोड बदला गया।", "PIN कोड हटाया गया।", "पैरेंटल सुरक्षा चालू की गई।", "पैरेंटल सुरक्षा बंद की गई।"
    )
    /**
     * Here deleteKey ("Hapus") is the same word that starts deletePin. With the countdown
     * appended, retryLater reads "Coba lagi dalam 30 s."
     */
    DomAppLanguage.INDONESIAN -> ParentalControlStrings(
        "Kontrol orang tua", "Dikonfigurasi", "Belum dikonfigurasi", "Aktif", "Nonaktif",
        "Buat kode PIN", "Aktifkan perlindungan", "Nonaktifkan perlindungan", "Ubah kode PIN", "Hapus kode PIN", "Tutup",
        "Kode PIN saat ini", "Masukkan kode PIN 4 digit Anda saat ini.", "Kode PIN baru", "Pilih kode PIN 4 digit.", "Konfirmasi kode PIN", "Masukkan kode PIN baru sekali lagi.",
        "Hapus", "Validasi", "Batal",
        "Kode PIN harus terdiri dari 4 digit.", "Kode PIN salah.", "Kode PIN tidak cocok.", "Tidak dapat menyimpan kode PIN.", "Penyimpanan aman tidak tersedia. Coba lagi.", "Terlalu banyak percobaan. Coba lagi dalam",
        "Kode PIN dibuat.", "Kode PIN diubah.", "Kode PIN dihapus.", "Perlindungan orang tua diaktifkan.", "Perlindungan orang tua dinonaktifkan."
    )
    /**
     * Here deleteKey ("Xóa") is the same word that starts deletePin and pinDeleted's verb. With
     * the countdown appended, retryLater ends "Thử lại sau 30 s."
     */
    DomAppLanguage.VIETNAMESE -> ParentalControlStrings(
        "Kiểm soát của phụ huynh", "Đã thiết lập", "Chưa thiết lập", "Đã bật", "Đã tắt",
        "Tạo mã PIN", "Bật bảo vệ", "Tắt bảo vệ", "Đổi mã PIN", "Xóa mã PIN", "Đóng",
        "Mã PIN hiện tại", "Nhập mã PIN 4 chữ số hiện tại.", "Mã PIN mới", "Chọn mã PIN 4 chữ số.", "Xác nhận mã PIN", "Nhập lại mã PIN mới.",
        "Xóa", "Xác nhận", "Hủy",
        "Mã PIN phải gồm 4 chữ số.", "Mã PIN không đúng.", "Các mã PIN không khớp.", "Không thể lưu mã PIN.", "Bộ nhớ bảo mật không khả dụng. Hãy thử lại.", "Quá nhiều lần thử. Thử lại sau",
        "Đã tạo mã PIN.", "Đã đổi mã PIN.", "Đã xóa mã PIN.", "Đã bật bảo vệ của phụ huynh.", "Đã tắt bảo vệ của phụ huynh."
    )
    /**
     * Thai strings carry no trailing sentence punctuation, unlike the other branches. Here close
     * ("ปิด") is also the first word of disabled and disableProtection.
     */
    DomAppLanguage.THAI -> ParentalControlStrings(
        "การควบคุมโดยผู้ปกครอง", "ตั้งค่าแล้ว", "ยังไม่ได้ตั้งค่า", "เปิดอยู่", "ปิดอยู่",
        "สร้างรหัส PIN", "เปิดการป้องกัน", "ปิดการป้องกัน", "เปลี่ยนรหัส PIN", "ลบรหัส PIN", "ปิด",
        "รหัส PIN ปัจจุบัน", "ป้อนรหัส PIN 4 หลักปัจจุบันของคุณ", "รหัส PIN ใหม่", "เลือกรหัส PIN 4 หลัก", "ยืนยันรหัส PIN", "ป้อนรหัส PIN ใหม่อีกครั้ง",
        "ลบ", "ยืนยัน", "ยกเลิก",
        "รหัส PIN ต้องมี 4 หลัก", "รหัส PIN ไม่ถูกต้อง", "รหัส PIN ไม่ตรงกัน", "ไม่สามารถบันทึกรหัส PIN ได้", "ที่เก็บข้อมูลที่ปลอดภัยไม่พร้อมใช้งาน โปรดลองอีกครั้ง", "พยายามหลายครั้งเกินไป ลองใหม่ในอีก",
        "สร้างรหัส PIN แล้ว", "เปลี่ยนรหัส PIN แล้ว", "ลบรหัส PIN แล้ว", "เปิดการป้องกันโดยผู้ปกครองแล้ว", "ปิดการป้องกันโดยผู้ปกครองแล้ว"
    )
    /**
     * Sentences end with the full-width "。", with half-width spaces around "PIN" and the digit 4.
     * The appended countdown follows "再試行まで".
     */
    DomAppLanguage.JAPANESE -> ParentalControlStrings(
        "ペアレンタルコントロール", "設定済み", "未設定", "有効", "無効",
        "PIN コードを作成", "保護を有効にする", "保護を無効にする", "PIN コードを変更", "PIN コードを削除", "閉じる",
        "現在の PIN コード", "現在の 4 桁の PIN コードを入力してください。", "新しい PIN コード", "4 桁の PIN コードを選んでください。", "PIN コードの確認", "新しい PIN コードをもう一度入力してください。",
        "消去", "確定", "キャンセル",
        "PIN コードは 4 桁の数字にしてください。", "PIN コードが正しくありません。", "PIN コードが一致しません。", "PIN コードを保存できません。", "安全なストレージを利用できません。もう一度お試しください。", "試行回数が多すぎます。再試行まで",
        "PIN コードを作成しました。", "PIN コードを変更しました。", "PIN コードを削除しました。", "ペアレンタル保護を有効にしました。", "ペアレンタル保護を無効にしました。"
    )
    /**
     * Here validate ("확인") is the last word of confirmPinTitle. Status labels "사용" and "사용 안 함"
     * serve as enabled and disabled.
     */
    DomAppLanguage.KOREAN -> ParentalControlStrings(
        "자녀 보호", "설정됨", "설정 안 됨", "사용", "사용 안 함",
        "PIN 코드 만들기", "보호 사용", "보호 해제", "PIN 코드 변경", "PIN 코드 삭제", "닫기",
        "현재 PIN 코드", "현재 4자리 PIN 코드를 입력하세요.", "새 PIN 코드", "4자리 PIN 코드를 선택하세요.", "PIN 코드 확인", "새 PIN 코드를 다시 입력하세요.",
        "지우기", "확인", "취소",
        "PIN 코드는 4자리 숫자여야 합니다.", "PIN 코드가 올바르지 않습니다.", "PIN 코드가 일치하지 않습니다.", "PIN 코드를 저장할 수 없습니다.", "보안 저장소를 사용할 수 없습니다. 다시 시도하세요.", "시도 횟수가 너무 많습니다. 다시 시도까지",
        "PIN 코드가 생성되었습니다.", "PIN 코드가 변경되었습니다.", "PIN 코드가 삭제되었습니다.", "자녀 보호가 활성화되었습니다.", "자녀 보호가 비활성화되었습니다."
    )
    /**
     * Here close and the verb in disableProtection are both "Kanga". Descriptions use "bituka 4"
     * for the digit count, which must change along with the other branches if the PIN length
     * changes.
     */
    DomAppLanguage.LINGALA -> ParentalControlStrings(
        "Bokengi ya baboti", "Esili kobongisama", "Ebongisami te", "Efungwami", "Ekangami",
        "Sala code PIN", "Fungola bokengi", "Kanga bokengi", "Bongola code PIN", "Longola code PIN", "Kanga",
        "Code PIN ya sikoyo", "Kotisa code PIN na yo ya sikoyo ya bituka 4.", "Code PIN ya sika", "Poná code PIN ya bituka 4.", "Ndimisa code PIN", "Kotisa lisusu code PIN ya sika.",
        "Pangusa", "Ndima", "Tika",
        "Code PIN esengeli kozala na bituka 4.", "Code PIN ezali malamu te.", "Ba code PIN ekokani te.", "Ekoki kobomba code PIN te.", "Esika ya kobomba na libateli ezali te. Meká lisusu.", "Bomeki mingi. Meká lisusu nsima ya",
        "Code PIN esalemi.", "Code PIN ebongolami.", "Code PIN elongolami.", "Bokengi ya baboti efungwami.", "Bokengi ya baboti ekangami."
    )
    /**
     * Here deleteKey and the verb in deletePin are both "Futa". Likewise, validate and the verb in
     * confirmPinTitle are both "Thibitisha".
     */
    DomAppLanguage.SWAHILI -> ParentalControlStrings(
        "Udhibiti wa wazazi", "Imewekwa", "Haijawekwa", "Imewashwa", "Imezimwa",
        "Unda msimbo wa PIN", "Washa ulinzi", "Zima ulinzi", "Badilisha msimbo wa PIN", "Futa msimbo wa PIN", "Funga",
        "Msimbo wa PIN wa sasa", "Weka msimbo wako wa PIN wa sasa wa tarakimu 4.", "Msimbo mpya wa PIN", "Chagua msimbo wa PIN wa tarakimu 4.", "Thibitisha msimbo wa PIN", "Weka tena msimbo mpya wa PIN.",
        "Futa", "Thibitisha", "Ghairi",
        "Msimbo wa PIN lazima uwe na tarakimu 4.", "Msimbo wa PIN si sahihi.", "Misimbo ya PIN hailingani.", "Imeshindwa kuhifadhi msimbo wa PIN.", "Hifadhi salama haipatikani. Jaribu tena.", "Majaribio mengi mno. Jaribu tena baada ya",
        "Msimbo wa PIN umeundwa.", "Msimbo wa PIN umebadilishwa.", "Msimbo wa PIN umefutwa.", "Ulinzi wa wazazi umewashwa.", "Ulinzi wa wazazi umezimwa."
    )
    /**
     * This is the last enum value in the when. Here close and the verb in disableProtection are
     * both "Kanga", and validate ("Ndima") is also the verb in confirmPinTitle.
     */
    DomAppLanguage.KITUBA -> ParentalControlStrings(
        "Kukengila ya bibuti", "Me bongisama", "Me bongisama ve", "Me kangula", "Me kanga",
        "Sala code PIN", "Kangula kukengila", "Kanga kukengila", "Soba code PIN", "Katula code PIN", "Kanga",
        "Code PIN ya ntangu yai", "Tula code PIN na nge ya ntangu yai ya bankumbu 4.", "Code PIN ya mpa", "Pona code PIN ya bankumbu 4.", "Ndima code PIN", "Tula diaka code PIN ya mpa.",
        "Kusula", "Ndima", "Bika",
        "Code PIN fwete vanda na bankumbu 4.", "Code PIN kele mbote ve.", "Ba code PIN ke wakana ve.", "Ke lenda bumba code PIN ve.", "Kisika ya kubumba na lutaninu kele ve. Meka diaka.", "Bameka mingi. Meka diaka na nima ya",
        "Code PIN me salama.", "Code PIN me sobana.", "Code PIN me katuka.", "Kukengila ya bibuti me kangula.", "Kukengila ya bibuti me kanga."
    )
}
