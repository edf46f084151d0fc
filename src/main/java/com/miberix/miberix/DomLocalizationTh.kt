/*
 * Thai user-interface text, looked up by DomTextKey, for settings, parental control, history
 * clearing, subtitles, external players, activation, playlist management, browsing and error
 * messages. All of it sits in one private read-only map that is filled when the file's top-level
 * class is first loaded, before getThaiTexts can return. getThaiTexts is the only way to reach
 * that map from outside the file, and every call returns the same instance. Nothing in the file
 * changes state after initialization, so callers need no particular order of calls. Using this
 * table is the caller's job: looking up a key, formatting the text and showing it.
 */
package com.miberix.miberix

/**
 * mapOf builds the map by putting the pairs in the order they are written, so iteration follows
 * source order. If a key were written twice, the later text would replace the earlier one, and the
 * key would stay at its first position, without any error. A DomTextKey with no entry here gives
 * null from get, so every key the interface shows needs a line in this list. The "\n" inside some
 * texts splits them onto two displayed lines. SUBSCRIPTION_EXPIRED_ON holds one "%s", which takes
 * exactly one argument if the text goes through String.format. Keep it when you edit that
 * translation. The singular and plural keys hold the same Thai word, so code that chooses between
 * them by count shows the same text either way. WELCOME is written with spaces between its
 * characters, so it will not match the same word written without spaces. The URL and user-name
 * placeholder values are sample input shown to the user. They are not addresses that this code
 * connects to.
 */
private val thaiTexts: Map<DomTextKey, String> = mapOf(

    // Transversal translations

    DomTextKey.SAVE to "บันทึก",
    DomTextKey.SAVING to "กำลังบันทึก...",
    DomTextKey.ANNOUNCEMENTS_ACTION to "ประกาศ",
    DomTextKey.ANNOUNCEMENTS_ACTION_DESCRIPTION to "ข่าวสารและการแจ้งเตือน",
    DomTextKey.NOT_CONNECTED_LABEL to "ไม่ได้เชื่อมต่อ",
    DomTextKey.BACK to "ย้อนกลับ",
    DomTextKey.SETTINGS to "การตั้งค่า",

    // Settings

    DomTextKey.SETTINGS_MENU to "การตั้งค่า",
    DomTextKey.GENERAL_SETTINGS to "การตั้งค่าทั่วไป",
    DomTextKey.GENERAL_SETTINGS_DESCRIPTION to "จัดการค่ากำหนดของคุณ\nใช้เมนูด้านซ้ายเพื่อกำหนดค่า DF PLAYER PRO",
    DomTextKey.PARENTAL_CONTROL to "การควบคุมโดยผู้ปกครอง",
    DomTextKey.PARENTAL_CONTROL_DESCRIPTION to "จำกัดการเข้าถึงหมวดหมู่หรือช่องที่เลือกด้วยรหัส PIN ที่ปลอดภัย",
    DomTextKey.HIDE_LIVE_CATEGORIES to "ซ่อนหมวดหมู่ทีวีสด",
    DomTextKey.HIDE_LIVE_CATEGORIES_DESCRIPTION to "เลือกกลุ่มช่องทีวีสดที่ต้องการซ่อนจากหน้าจอหลัก",
    DomTextKey.HIDE_VOD_CATEGORIES to "ซ่อนหมวดหมู่ VOD",
    DomTextKey.HIDE_VOD_CATEGORIES_DESCRIPTION to "ซ่อนหมวดหมู่ภาพยนตร์ที่ไม่ได้ใช้เพื่อให้การนำทางง่ายขึ้น",
    DomTextKey.HIDE_SERIES_CATEGORIES to "ซ่อนหมวดหมู่ซีรีส์",
    DomTextKey.HIDE_SERIES_CATEGORIES_DESCRIPTION to "ซ่อนหมวดหมู่ซีรีส์ที่คุณไม่ได้รับชม",
    DomTextKey.CATEGORY_VISIBILITY_DIALOG_TITLE to "การแสดงหมวดหมู่",
    DomTextKey.CATEGORY_VISIBILITY_MENU_ONLY_DESCRIPTION to "การตั้งค่านี้ซ่อนเฉพาะหมวดหมู่จากเมนู ไม่ได้ลบเนื้อหาหรือซ่อนสิ่งใดจาก ทั้งหมด ค้นหา รายการโปรด หรือ ล่าสุด",
    DomTextKey.CATEGORY_VISIBILITY_LOADING to "กำลังโหลดหมวดหมู่...",
    DomTextKey.CATEGORY_VISIBILITY_NO_PLAYLIST to "ยังไม่ได้เชื่อมต่อเพลย์ลิสต์",
    DomTextKey.CATEGORY_VISIBILITY_NO_CATEGORIES to "ไม่มีหมวดหมู่สำหรับเพลย์ลิสต์นี้",
    DomTextKey.CATEGORY_VISIBILITY_VISIBLE to "มองเห็น",
    DomTextKey.CATEGORY_VISIBILITY_HIDDEN to "ซ่อนอยู่",
    DomTextKey.CATEGORY_VISIBILITY_SHOW_ALL to "แสดงทั้งหมด",
    DomTextKey.CATEGORY_VISIBILITY_SAVE_FAILED to "ไม่สามารถบันทึกการแสดงหมวดหมู่ได้ โปรดลองอีกครั้ง",

    DomTextKey.CLEAR_LIVE_HISTORY to "ล้างประวัติช่อง",
    DomTextKey.CLEAR_LIVE_HISTORY_DESCRIPTION to "ลบช่องทีวีที่ดูล่าสุดออกจากเพลย์ลิสต์ทั้งหมดอย่างถาวร",
    DomTextKey.CLEAR_MOVIES_HISTORY to "ล้างประวัติภาพยนตร์",
    DomTextKey.CLEAR_MOVIES_HISTORY_DESCRIPTION to "รีเซ็ตภาพยนตร์ที่ดูจบหรือดูค้างไว้ รวมถึงตำแหน่งที่เล่นต่อในทุกเพลย์ลิสต์",
    DomTextKey.CLEAR_SERIES_HISTORY to "ล้างประวัติซีรีส์",
    DomTextKey.CLEAR_SERIES_HISTORY_DESCRIPTION to "ล้างซีรีส์ล่าสุด ความคืบหน้าการเล่น และเครื่องหมายดูแล้วในทุกเพลย์ลิสต์",
    DomTextKey.CLEAR_RADIO_HISTORY to "ล้างประวัติวิทยุ",
    DomTextKey.CLEAR_RADIO_HISTORY_DESCRIPTION to "ลบสถานีวิทยุที่ฟังล่าสุดออกจากเพลย์ลิสต์ทั้งหมดอย่างถาวร",

    DomTextKey.CLEAR_LIVE_HISTORY_CONFIRMATION to "การดำเนินการนี้จะลบช่องที่ดูล่าสุดจากทุกเพลย์ลิสต์ รายการโปรดจะยังคงอยู่",
    DomTextKey.CLEAR_MOVIES_HISTORY_CONFIRMATION to "การดำเนินการนี้จะลบประวัติภาพยนตร์และตำแหน่งเล่นต่อทั้งหมด รายการโปรดจะยังคงอยู่",
    DomTextKey.CLEAR_SERIES_HISTORY_CONFIRMATION to "การดำเนินการนี้จะลบประวัติซีรีส์ ตำแหน่งเล่นต่อ และเครื่องหมายตอนที่ดูแล้ว รายการโปรดจะยังคงอยู่",
    DomTextKey.CLEAR_RADIO_HISTORY_CONFIRMATION to "การดำเนินการนี้จะลบวิทยุที่ฟังล่าสุดจากทุกเพลย์ลิสต์ รายการโปรดจะยังคงอยู่",
    DomTextKey.CLEAR_HISTORY_FAILED to "ไม่สามารถตรวจสอบการลบได้ ไม่มีข้อมูลอื่นถูกเปลี่ยนแปลง โปรดลองอีกครั้ง",

    DomTextKey.SORT_LIVE_CHANNELS to "จัดเรียงช่องสด",
    DomTextKey.SORT_LIVE_CHANNELS_DESCRIPTION to "ใช้ลำดับจากผู้ให้บริการหรือเรียงช่องในเพลย์ลิสต์นี้ตามตัวอักษร",
    DomTextKey.SORT_LIVE_CHANNELS_DIALOG_TITLE to "จัดเรียงช่องสด",
    DomTextKey.SORT_LIVE_CHANNELS_PROVIDER_ORDER to "ลำดับผู้ให้บริการ",
    DomTextKey.SORT_LIVE_CHANNELS_NAME_ASC to "ชื่อ A–Z",
    DomTextKey.SORT_LIVE_CHANNELS_NAME_DESC to "ชื่อ Z–A",
    DomTextKey.SORT_LIVE_CHANNELS_HELP to "การจัดเรียงมีผลกับ ทั้งหมด หมวดหมู่ รายการโปรด และการค้นหา ส่วนล่าสุดยังเรียงจากใหม่ไปเก่า",
    DomTextKey.SORT_LIVE_CHANNELS_NO_PLAYLIST to "เชื่อมต่อเพลย์ลิสต์เพื่อเลือกลำดับช่อง",
    DomTextKey.SORT_LIVE_CHANNELS_SAVE_FAILED to "ไม่สามารถบันทึกลำดับช่องได้ โปรดลองอีกครั้ง",

    DomTextKey.LIVE_TV_FORMAT to "รูปแบบทีวีสด",
    DomTextKey.LIVE_TV_FORMAT_DESCRIPTION to "เลือกการแสดงผลแบบพอดี ยืด หรือซูมสำหรับช่องสด",
    DomTextKey.LIVE_TV_FORMAT_DIALOG_TITLE to "รูปแบบภาพ",
    DomTextKey.LIVE_TV_FORMAT_FIT to "มาตรฐาน (พอดี)",
    DomTextKey.LIVE_TV_FORMAT_FILL to "เต็มจอ (ยืด)",
    DomTextKey.LIVE_TV_FORMAT_ZOOM to "ซูม (ตัดขอบ)",
    DomTextKey.LIVE_TV_FORMAT_SAVE_FAILED to "ไม่สามารถบันทึกรูปแบบภาพได้ โปรดลองอีกครั้ง",

    DomTextKey.SUBTITLE_SETTINGS to "การตั้งค่าคำบรรยาย",
    DomTextKey.SUBTITLE_SETTINGS_DESCRIPTION to "ปรับขนาด สี พื้นหลัง ขอบ และตำแหน่งคำบรรยายสำหรับ VOD และซีรีส์",
    DomTextKey.SUBTITLE_TEXT_SIZE_LABEL to "ขนาดข้อความ",
    DomTextKey.SUBTITLE_TEXT_COLOR_LABEL to "สีข้อความ",
    DomTextKey.SUBTITLE_BACKGROUND_LABEL to "พื้นหลัง",
    DomTextKey.SUBTITLE_EDGE_LABEL to "ขอบ",
    DomTextKey.SUBTITLE_POSITION_LABEL to "ตำแหน่ง",
    DomTextKey.SUBTITLE_VALUE_SMALL to "เล็ก",
    DomTextKey.SUBTITLE_VALUE_NORMAL to "ปกติ",
    DomTextKey.SUBTITLE_VALUE_LARGE to "ใหญ่",
    DomTextKey.SUBTITLE_VALUE_EXTRA_LARGE to "ใหญ่มาก",
    DomTextKey.SUBTITLE_VALUE_WHITE to "ขาว",
    DomTextKey.SUBTITLE_VALUE_YELLOW to "เหลือง",
    DomTextKey.SUBTITLE_VALUE_NONE to "ไม่มี",
    DomTextKey.SUBTITLE_VALUE_SOFT_DARK to "มืดแบบนุ่มนวล",
    DomTextKey.SUBTITLE_VALUE_BLACK to "ดำ",
    DomTextKey.SUBTITLE_VALUE_SHADOW to "เงา",
    DomTextKey.SUBTITLE_VALUE_OUTLINE to "เส้นขอบ",
    DomTextKey.SUBTITLE_VALUE_LOW to "ต่ำ",
    DomTextKey.SUBTITLE_VALUE_MIDDLE to "กลาง",
    DomTextKey.SUBTITLE_VALUE_HIGH to "สูง",
    DomTextKey.RESET to "รีเซ็ต",
    DomTextKey.SUBTITLE_SETTINGS_SAVE_FAILED to "ไม่สามารถบันทึกการตั้งค่าคำบรรยายได้ โปรดลองอีกครั้ง",

    DomTextKey.EXTERNAL_PLAYERS to "เครื่องเล่นภายนอก",
    DomTextKey.EXTERNAL_PLAYERS_DESCRIPTION to "ตั้งค่าเครื่องเล่นของบุคคลที่สาม เช่น VLC หรือ MX Player แทนเครื่องเล่นในตัว",

    DomTextKey.EXTERNAL_PLAYER_INTERNAL to "เครื่องเล่นในตัว",

    DomTextKey.EXTERNAL_PLAYER_LIVE to "ทีวีสด",
    DomTextKey.EXTERNAL_PLAYER_MOVIES to "ภาพยนตร์",
    DomTextKey.EXTERNAL_PLAYER_SERIES to "ซีรีส์",
    DomTextKey.EXTERNAL_PLAYER_PRIVACY_WARNING to "คำเตือน: เมื่อเลือกเครื่องเล่นภายนอก URL สตรีมซึ่งอาจมีข้อมูลเข้าสู่ระบบจะถูกส่งไปยังแอปที่เลือกเท่านั้น",
    DomTextKey.EXTERNAL_PLAYER_NO_APPS to "ไม่ได้ติดตั้งเครื่องเล่นภายนอกที่รองรับ เครื่องเล่นในตัวยังใช้งานได้",
    DomTextKey.EXTERNAL_PLAYER_UNAVAILABLE_FALLBACK to "เครื่องเล่นภายนอกที่เลือกไม่พร้อมใช้งานแล้ว กำลังเล่นด้วยเครื่องเล่นในตัว",
    DomTextKey.EXTERNAL_PLAYER_INVALID_STREAM_FALLBACK to "ไม่สามารถส่งสตรีมนี้อย่างปลอดภัย กำลังเล่นด้วยเครื่องเล่นในตัว",
    DomTextKey.EXTERNAL_PLAYER_LAUNCH_FAILED_FALLBACK to "ไม่สามารถเปิดเครื่องเล่นภายนอกได้ กำลังเล่นด้วยเครื่องเล่นในตัว",
    DomTextKey.EXTERNAL_PLAYER_SAVE_FAILED to "ไม่สามารถบันทึกเครื่องเล่นที่เลือกได้ โปรดลองอีกครั้ง",

    DomTextKey.TIME_FORMAT to "รูปแบบเวลา",
    DomTextKey.TIME_FORMAT_DESCRIPTION to "สลับระหว่างนาฬิกา 12 ชั่วโมงแบบ AM/PM และนาฬิกา 24 ชั่วโมง",
    DomTextKey.TIME_FORMAT_DIALOG_TITLE to "รูปแบบเวลา",
    DomTextKey.TIME_FORMAT_24_HOURS to "24 ชั่วโมง",
    DomTextKey.TIME_FORMAT_12_HOURS to "12 ชั่วโมง (AM/PM)",
    DomTextKey.TIME_FORMAT_SAVE_FAILED to "ไม่สามารถบันทึกรูปแบบเวลาได้ โปรดลองอีกครั้ง",

    DomTextKey.ABOUT to "เกี่ยวกับ",
    DomTextKey.ABOUT_DESCRIPTION to "ดูเวอร์ชันแอป ข้อมูลอุปกรณ์ และประกาศทางกฎหมาย",

    DomTextKey.LOGO_DESCRIPTION to "โลโก้",

    DomTextKey.ABOUT_DEVELOPED_BY to "พัฒนาโดย: ACME STUDIOS",
    DomTextKey.ABOUT_MEDIA_PLAYER to "เครื่องเล่นสื่อ IPTV",
    DomTextKey.ABOUT_COMPATIBLE_WITH to "รองรับ:",
    DomTextKey.ABOUT_COMPATIBLE_DEVICES to "Android TV • Fire TV • Android Mobile",
    DomTextKey.ABOUT_ALL_RIGHTS_RESERVED to "สงวนลิขสิทธิ์",

    DomTextKey.UPDATE to "อัปเดต",
    DomTextKey.UPDATE_DESCRIPTION to "ตรวจสอบว่ามี DF PLAYER PRO เวอร์ชันใหม่ให้ดาวน์โหลดหรือไม่",

    DomTextKey.SELECT_LANGUAGE to "เลือกภาษา",
    DomTextKey.CANCEL to "ยกเลิก",
    DomTextKey.VALIDATE to "ยืนยัน",
    DomTextKey.CLOSE to "ปิด",

    DomTextKey.RETRY to "ลองอีกครั้ง",

    DomTextKey.PREPARE_LIVE to "กำลังเตรียมทีวีสด",
    DomTextKey.PREPARE_MOVIES to "กำลังเตรียมภาพยนตร์ของคุณ",
    DomTextKey.PREPARE_SERIES to "กำลังเตรียมซีรีส์ของคุณ",
    DomTextKey.PREPARE_RADIOS to "กำลังเตรียมวิทยุของคุณ",
    DomTextKey.PREPARE_CONTENT to "กำลังเตรียมเนื้อหา",
    DomTextKey.CONNECTING_SERVER to "กำลังเชื่อมต่อเซิร์ฟเวอร์...",
    DomTextKey.PREPARATION_COMPLETE to "เตรียมเสร็จแล้ว",
    DomTextKey.NO_CONTENT_PREPARED to "ไม่สามารถเตรียมเนื้อหาได้",
    DomTextKey.UNKNOWN_PREPARATION_ERROR to "เกิดข้อผิดพลาดที่ไม่ทราบระหว่างการเตรียม",
    DomTextKey.PREPARATION_FAILED_PREFIX to "การเตรียมล้มเหลว",

    DomTextKey.FIRST_CONFIGURATION_ONLY to "ตั้งค่าครั้งแรกเท่านั้น\nการเปิดครั้งต่อไปจะรวดเร็ว",

    DomTextKey.REFRESH_CONTENT to "รีเฟรชเนื้อหา",
    DomTextKey.REFRESHING to "กำลังรีเฟรช",
    DomTextKey.SEARCHING_ACTIVE_PLAYLIST to "กำลังค้นหาเพลย์ลิสต์ที่ใช้งาน...",
    DomTextKey.CHOOSE_CONTENT_TO_REFRESH to "เลือกเนื้อหาที่ต้องการรีเฟรช",
    DomTextKey.NO_ACTIVE_PLAYLIST to "ไม่มีเพลย์ลิสต์ที่ใช้งาน เชื่อมต่อเพลย์ลิสต์ก่อน",
    DomTextKey.REFRESH_COMPLETE to "รีเฟรชเสร็จแล้ว",
    DomTextKey.UNKNOWN_REFRESH_ERROR to "เกิดข้อผิดพลาดที่ไม่ทราบระหว่างการรีเฟรช",
    DomTextKey.REFRESH_FAILED_PREFIX to "รีเฟรชล้มเหลว",

    DomTextKey.UPDATE_LIVE_CHANNELS to "อัปเดตช่องทีวี",
    DomTextKey.UPDATE_MOVIES to "อัปเดตภาพยนตร์",
    DomTextKey.UPDATE_SERIES to "อัปเดตซีรีส์",
    DomTextKey.UPDATE_RADIOS to "อัปเดตวิทยุ",

    DomTextKey.LIVE_TV to "ทีวีสด",
    DomTextKey.MOVIES to "ภาพยนตร์",
    DomTextKey.SERIES to "ซีรีส์",
    DomTextKey.RADIOS to "วิทยุ",
    DomTextKey.CONTENT to "เนื้อหา",

    DomTextKey.ACCOUNT to "บัญชี",
    DomTextKey.LISTS to "รายการ",

    DomTextKey.WELCOME to "ยิ น ดี ต้ อ น รั บ",
    DomTextKey.NO_PLAYLIST_CONNECTED to "ยังไม่ได้เชื่อมต่อเพลย์ลิสต์",
    DomTextKey.LIVE_HOME_TITLE to "ทีวีสด",
    DomTextKey.LIVE_HOME_SUBTITLE to "รับชมช่องของคุณ\nแบบสด",

    DomTextKey.MOVIES_HOME_TITLE to "ภาพยนตร์",
    DomTextKey.MOVIES_HOME_SUBTITLE to "ภาพยนตร์นับพัน\nให้คุณค้นพบ",

    DomTextKey.SERIES_HOME_TITLE to "ซีรีส์",
    DomTextKey.SERIES_HOME_SUBTITLE to "ซีรีส์โปรดของคุณ\nในที่เดียว",

    DomTextKey.RADIOS_HOME_TITLE to "วิทยุ",
    DomTextKey.RADIOS_HOME_SUBTITLE to "ฟังสถานีวิทยุ\nที่คุณชื่นชอบ",

    DomTextKey.ALL_RIGHTS_RESERVED to "สงวนลิขสิทธิ์",
    DomTextKey.VERSION to "เวอร์ชัน",
    DomTextKey.INFORMATION to "ข้อมูล",

    DomTextKey.ADD_PLAYLIST_FIRST to "โปรดเพิ่มเพลย์ลิสต์ก่อน",

    DomTextKey.MY_ACCOUNT to "บัญชีของฉัน",
    DomTextKey.MAC_ADDRESS to "ที่อยู่ MAC",
    DomTextKey.DEVICE_KEY to "คีย์อุปกรณ์",
    DomTextKey.LICENSE_STATUS to "สถานะใบอนุญาต",
    DomTextKey.TRIAL to "ทดลองใช้",
    DomTextKey.EXPIRATION_DATE to "วันหมดอายุ",
    DomTextKey.PLAYLIST_EXPIRATION to "วันหมดอายุเพลย์ลิสต์",

    DomTextKey.REFRESH_ACTION to "รีเฟรช",
    DomTextKey.REFRESH_ACTION_DESCRIPTION to "อัปเดตเนื้อหา",
    DomTextKey.LANGUAGE_ACTION to "ภาษา",
    DomTextKey.LANGUAGE_ACTION_DESCRIPTION to "เปลี่ยนภาษา",
    DomTextKey.INFO_ACTION to "ข้อมูล",
    DomTextKey.INFO_ACTION_DESCRIPTION to "ข้อมูลที่เป็นประโยชน์",
    DomTextKey.QUIT_ACTION to "ออก",
    DomTextKey.QUIT_ACTION_DESCRIPTION to "ปิดแอปพลิเคชัน",

    DomTextKey.SPLASH_LOADING to "กำลังโหลด...",
    DomTextKey.ACTIVATION_TITLE to "เปิดใช้งานอุปกรณ์ของคุณในไม่กี่วินาที",
    DomTextKey.SCAN_QR_CODE to "สแกนคิวอาร์โค้ด",
    DomTextKey.SCAN_QR_DESCRIPTION to "ใช้โทรศัพท์สแกนโค้ดและเปิดใช้งานอุปกรณ์",
    DomTextKey.OR_LABEL to "หรือ",
    DomTextKey.ENTER_ACTIVATION_CODE to "ป้อนรหัสเปิดใช้งาน",
    DomTextKey.ENTER_ACTIVATION_CODE_DESCRIPTION to "ไปที่เว็บไซต์ทางการและป้อนรหัสเปิดใช้งานด้วยตนเอง",
    DomTextKey.CONTINUE_ACTION to "ดำเนินการต่อ",
    DomTextKey.RELOAD_ACTION to "รีเฟรช",
    DomTextKey.HELP_ACTION to "ช่วยเหลือ",
    DomTextKey.ACTIVATION_DISCLAIMER to "DF PLAYER PRO เป็นเพียงเครื่องเล่นสื่อ ไม่มีเพลย์ลิสต์ ช่อง หรือเนื้อหาให้ ผู้ใช้รับผิดชอบต่อเนื้อหาที่เล่นผ่านแอปแต่เพียงผู้เดียว",
    DomTextKey.FREE_TRIAL_ACTIVE to "กำลังทดลองใช้ฟรี:",
    DomTextKey.DAYS_REMAINING to "วันที่เหลือ",
    DomTextKey.QR_ACTIVATE_TITLE to "สแกนเพื่อเปิดใช้งาน",
    DomTextKey.QR_ACTIVATE_DESCRIPTION to "นำสมาร์ทโฟนเข้าใกล้หน้าจอ",
    DomTextKey.HELP_TITLE to "ต้องการความช่วยเหลือ?",
    DomTextKey.ACTIVATION_PROBLEM_TITLE to "1. มีปัญหาในการเปิดใช้งาน?",
    DomTextKey.ACTIVATION_PROBLEM_DESCRIPTION to "ตรวจสอบว่าทีวีเชื่อมต่ออินเทอร์เน็ต แล้วเลือก “รีเฟรช”",
    DomTextKey.HOW_TO_ACTIVATE_TITLE to "2. จะเปิดใช้งานอย่างไร?",
    DomTextKey.HOW_TO_ACTIVATE_DESCRIPTION to "ไปที่เว็บไซต์ทางการด้วยโทรศัพท์หรือคอมพิวเตอร์ แล้วป้อนรหัส MAC ที่แสดงบนหน้าจอหลัก",
    DomTextKey.APP_VERSION_LABEL to "เวอร์ชันแอป",
    DomTextKey.SCAN_SUPPORT to "สแกนเพื่อติดต่อฝ่ายสนับสนุน",
    DomTextKey.UNDERSTOOD to "เข้าใจแล้ว",

    DomTextKey.EXIT_CONFIRMATION to "คุณต้องการปิดแอปพลิเคชันจริงหรือไม่?",
    DomTextKey.NO_ACTION to "ไม่",
    DomTextKey.YES_ACTION to "ใช่",

    DomTextKey.ADD_PLAYLIST_TITLE to "เพิ่มเพลย์ลิสต์",
    DomTextKey.SELECT_CONNECTION_METHOD to "เลือกวิธีการเชื่อมต่อ",
    DomTextKey.XTREAM_API_DESCRIPTION to "เชื่อมต่อผ่าน API (ข้อมูลเข้าสู่ระบบและ URL เซิร์ฟเวอร์)",
    DomTextKey.M3U_LINK_TITLE to "ลิงก์ M3U / URL",
    DomTextKey.M3U_IMPORT_DESCRIPTION to "นำเข้าลิงก์โดยตรง (.m3u / .m3u8)",
    DomTextKey.PLAYLIST_LEGAL_NOTICE to "DF PLAYER PRO เป็นเพียงเครื่องเล่นสื่อและไม่มีเพลย์ลิสต์ ผู้ใช้ต้องจัดหาเนื้อหาของตนเอง",

    DomTextKey.M3U_URL_TITLE to "URL M3U",
    DomTextKey.M3U_URL_PLACEHOLDER to "http://server.com/playlist.m3u",
    DomTextKey.PLAYLIST_NAME to "ชื่อเพลย์ลิสต์",
    DomTextKey.MY_PLAYLIST_PLACEHOLDER to "เพลย์ลิสต์ของฉัน",
    DomTextKey.MY_CINEMA_PLAYLIST_PLACEHOLDER to "เพลย์ลิสต์ภาพยนตร์ของฉัน",
    DomTextKey.M3U_LINK_LABEL to "ลิงก์ M3U (.m3u / .m3u8)",
    DomTextKey.SHORT_URL_TIP to "เคล็ดลับ: ใช้ลิงก์สั้นเมื่อ URL ยาว",

    DomTextKey.EDIT_PLAYLIST_ACTION to "แก้ไขเพลย์ลิสต์",

    DomTextKey.ADD_PLAYLIST_ACTION to "เพิ่มเพลย์ลิสต์",
    DomTextKey.FILL_ALL_FIELDS to "โปรดกรอกข้อมูลให้ครบทุกช่อง",
    DomTextKey.INVALID_M3U_URL to "ข้อผิดพลาด: URL ต้องขึ้นต้นด้วย http:// หรือ https://",
    DomTextKey.INVALID_M3U_CONTENT to "ลิงก์ไม่มีเพลย์ลิสต์ M3U ที่ถูกต้อง",
    DomTextKey.SAVING_PLAYLIST to "กำลังบันทึกเพลย์ลิสต์...",
    DomTextKey.PLAYLIST_ADDED_SUCCESS to "เพิ่มเพลย์ลิสต์สำเร็จ",
    DomTextKey.PLEASE_WAIT to "โปรดรอ...",
    DomTextKey.PLAYLIST_LABEL to "เพลย์ลิสต์",
    DomTextKey.CONNECT_ACTION to "เชื่อมต่อ",
    DomTextKey.CONNECT_PLAYLIST_DESCRIPTION to "เชื่อมต่อกับเพลย์ลิสต์นี้",

    DomTextKey.EDIT_ACTION to "แก้ไข",
    DomTextKey.EDIT_PLAYLIST_DESCRIPTION to "แก้ไขข้อมูลเพลย์ลิสต์",
    DomTextKey.DELETE_ACTION to "ลบ",
    DomTextKey.DELETE_PLAYLIST_DESCRIPTION to "ลบเพลย์ลิสต์นี้",

    DomTextKey.SERVER_LABEL to "เซิร์ฟเวอร์",
    DomTextKey.USER_LABEL to "ชื่อผู้ใช้",
    DomTextKey.UNKNOWN_LABEL to "ไม่ทราบ",

    DomTextKey.STATUS_LABEL to "สถานะ",
    DomTextKey.CONNECTED_LABEL to "เชื่อมต่อแล้ว",

    DomTextKey.WARNING_LABEL to "คำเตือน",
    DomTextKey.DELETE_PLAYLIST_PROMPT to "ลบเพลย์ลิสต์:",
    DomTextKey.IRREVERSIBLE_ACTION to "การดำเนินการนี้ย้อนกลับไม่ได้",

    DomTextKey.PLAYLISTS_TITLE to "เพลย์ลิสต์",

    DomTextKey.DEMO_PLAYLIST_TITLE to "📺 ช่องทีวี 4K และภาพยนตร์ (ตัวอย่างสาธิต)",
    DomTextKey.ADD_LIST_ACTION to "เพิ่มเพลย์ลิสต์",
    DomTextKey.RELOAD_LIST_ACTION to "โหลดใหม่",
    DomTextKey.PLAYLISTS_LEGAL_NOTICE to "DF PLAYER PRO เป็นเพียงเครื่องเล่นสื่อและไม่มีเพลย์ลิสต์",
    DomTextKey.SCAN_MANAGE_LISTS to "สแกนเพื่อจัดการเพลย์ลิสต์",

    DomTextKey.TRIAL_ACTIVE to "กำลังทดลองใช้",

    DomTextKey.DEMO_MODE to "โหมดสาธิต",
    DomTextKey.DEMO_PRESENTATION_MESSAGE to "นี่คือตัวอย่างการนำเสนอ\nโปรดเพิ่มเพลย์ลิสต์ของคุณด้านล่าง",
    DomTextKey.SUBSCRIPTION_EXPIRED to "การสมัครสมาชิกหมดอายุ",
    DomTextKey.EXPIRED_PLAYLIST_MESSAGE to "เพลย์ลิสต์นี้หมดอายุหรือออฟไลน์\nคุณต้องการลบออกจากอุปกรณ์หรือไม่?",
    DomTextKey.EXPIRED_LABEL to "หมดอายุ",
    DomTextKey.OFFLINE_LABEL to "ออฟไลน์",
    DomTextKey.DEMO_PROTECTED_CONTENT to "เนื้อหาสาธิตที่ได้รับการป้องกัน",
    DomTextKey.PROTECTED_CONTENT to "เนื้อหาที่ได้รับการป้องกัน",
    DomTextKey.PROTECTED_LABEL to "ได้รับการป้องกัน",
    DomTextKey.DEMO_LABEL to "สาธิต",

    DomTextKey.SERVER_URL to "URL เซิร์ฟเวอร์",
    DomTextKey.SERVER_URL_PLACEHOLDER to "http://server.com:80",
    DomTextKey.USERNAME to "ชื่อผู้ใช้",
    DomTextKey.USERNAME_PLACEHOLDER to "user123",
    DomTextKey.PASSWORD to "รหัสผ่าน",
    DomTextKey.VERIFYING_ACCOUNT to "กำลังตรวจสอบบัญชี...",
    DomTextKey.SERVER_CONNECTION_ERROR to "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์",
    DomTextKey.INVALID_CREDENTIALS to "ข้อมูลเข้าสู่ระบบไม่ถูกต้อง",

    DomTextKey.SAVE_ACTION to "บันทึก",

    DomTextKey.NONE_VALUE to "ไม่มี",
    DomTextKey.NOT_AVAILABLE to "ไม่พร้อมใช้งาน",
    DomTextKey.UNLIMITED_UNKNOWN to "ไม่จำกัด / ไม่ทราบ",
    DomTextKey.DIRECT_LINK_UNLIMITED to "ลิงก์โดยตรง (ไม่จำกัด)",
    DomTextKey.LOADING_GENERIC to "กำลังโหลด...",

    DomTextKey.PLAYLIST_HEADER_LABEL to "เพลย์ลิสต์",
    DomTextKey.EXPIRES_ON_LABEL to "หมดอายุวันที่",

    DomTextKey.HOME_MENU to "หน้าหลัก",
    DomTextKey.LIVE_MENU to "ทีวีสด",
    DomTextKey.MOVIES_MENU to "ภาพยนตร์",
    DomTextKey.SERIES_MENU to "ซีรีส์",
    DomTextKey.RADIOS_MENU to "วิทยุ",
    DomTextKey.LOCK_ACTION to "ล็อก",
    DomTextKey.UNLOCK_ACTION to "ปลดล็อก",
    DomTextKey.INFO_MENU to "ข้อมูล",
    DomTextKey.QUIT_MENU to "ออก",

    DomTextKey.INVALID_SUBSCRIPTION_TITLE to "⛔ การสมัครสมาชิกไม่ถูกต้อง",
    DomTextKey.LOADING_IMPOSSIBLE_TITLE to "⚠ ไม่สามารถโหลดได้",
    DomTextKey.RETURN_HOME to "กลับสู่หน้าหลัก",

    DomTextKey.NO_ACTIVE_PLAYLIST_SHORT to "ไม่มีเพลย์ลิสต์ที่ใช้งาน",
    DomTextKey.NO_CONNECTED_PLAYLIST_SHORT to "ยังไม่ได้เชื่อมต่อเพลย์ลิสต์",
    DomTextKey.ACCOUNT_VERIFICATION_FAILED to "ไม่สามารถตรวจสอบการสมัครสมาชิกได้ ตรวจสอบข้อมูลเข้าสู่ระบบหรือการเชื่อมต่อ",
    DomTextKey.NO_MOVIE_SUBSCRIPTION to "ไม่มีภาพยนตร์ ตรวจสอบการสมัครสมาชิกของคุณ",
    DomTextKey.NO_SERIES_SUBSCRIPTION to "ไม่มีซีรีส์ ตรวจสอบการสมัครสมาชิกของคุณ",
    DomTextKey.NO_RADIO_SUBSCRIPTION to "ไม่มีวิทยุ ตรวจสอบการสมัครสมาชิกของคุณ",
    DomTextKey.SERVER_ACCESS_ERROR to "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ ตรวจสอบข้อมูลเข้าสู่ระบบ",
    DomTextKey.LOAD_CATEGORY_FAILED to "ไม่สามารถโหลดหมวดหมู่นี้",
    DomTextKey.LOAD_ALL_SERIES_FAILED to "ไม่สามารถโหลดซีรีส์ทั้งหมด",
    DomTextKey.LOAD_ALL_RADIOS_FAILED to "ไม่สามารถโหลดวิทยุทั้งหมด",
    DomTextKey.NO_MOVIE_CATEGORY to "ไม่มีหมวดหมู่ภาพยนตร์สำหรับเพลย์ลิสต์นี้",

    DomTextKey.LOADING_MOVIES to "กำลังโหลดภาพยนตร์...",
    DomTextKey.LOADING_SERIES to "กำลังโหลดซีรีส์...",
    DomTextKey.LOADING_RADIOS to "กำลังโหลดวิทยุ...",
    DomTextKey.LOADING_MORE to "กำลังโหลดเพิ่มเติม...",

    DomTextKey.NO_MOVIE_SEARCH_RESULTS to "ไม่มีภาพยนตร์ที่ตรงกับการค้นหา",
    DomTextKey.NO_RECENT_MOVIES to "ไม่มีภาพยนตร์ที่ดูล่าสุด",
    DomTextKey.NO_FAVORITE_MOVIES to "ยังไม่มีภาพยนตร์โปรด",
    DomTextKey.SMART_LOADING_CHOOSE_CATEGORY to "การโหลดอัจฉริยะทำงานอยู่ เลือกหมวดหมู่",
    DomTextKey.NO_MOVIES_AVAILABLE to "ไม่มีภาพยนตร์",

    DomTextKey.NO_SERIES_SEARCH_RESULTS to "ไม่มีซีรีส์ที่ตรงกับการค้นหา",
    DomTextKey.NO_RECENT_SERIES to "ไม่มีซีรีส์ที่ดูล่าสุด",
    DomTextKey.NO_FAVORITE_SERIES to "ยังไม่มีซีรีส์โปรด",
    DomTextKey.NO_SERIES_AVAILABLE to "ไม่มีซีรีส์",

    DomTextKey.NO_RADIO_SEARCH_RESULTS to "ไม่มีวิทยุที่ตรงกับการค้นหา",
    DomTextKey.NO_RECENT_RADIOS to "ไม่มีวิทยุที่ฟังล่าสุด",
    DomTextKey.NO_FAVORITE_RADIOS to "ยังไม่มีวิทยุโปรด",
    DomTextKey.NO_RADIOS_AVAILABLE to "ไม่มีวิทยุ",

    DomTextKey.RECENTLY_WATCHED to "ดูล่าสุด",
    DomTextKey.FAVORITES_LABEL to "รายการโปรด",
    DomTextKey.ALL_LABEL to "ทั้งหมด",
    DomTextKey.NOW_PLAYING to "กำลังเล่น",

    DomTextKey.SEARCH_CONTENT to "ค้นหา...",
    DomTextKey.SEARCH_MOVIE_PLACEHOLDER to "ค้นหาภาพยนตร์...",
    DomTextKey.SEARCH_SERIES_PLACEHOLDER to "ค้นหาซีรีส์...",
    DomTextKey.SEARCH_RADIO_PLACEHOLDER to "ค้นหาวิทยุ...",

    DomTextKey.CHANNELS_LABEL to "ช่อง",
    DomTextKey.CURRENT_PROGRAM to "รายการปัจจุบัน",
    DomTextKey.UP_NEXT to "ถัดไป:",

    DomTextKey.SKIP_SERIES_INTRO to "ข้ามอินโทร (+30 วินาที)",
    DomTextKey.PLAY_NEXT_EPISODE to "เล่นตอนถัดไป",

    DomTextKey.NO_PROGRAM_INFO to "ไม่มีข้อมูลรายการ",

    DomTextKey.ADD_TO_FAVORITES to "เพิ่มในรายการโปรด",
    DomTextKey.REMOVE_FROM_FAVORITES to "นำออกจากรายการโปรด",
    DomTextKey.TV_GUIDE_EPG to "ผังรายการทีวี (EPG)",

    DomTextKey.CREATE_PIN to "สร้างรหัส PIN",
    DomTextKey.PARENTAL_SECURITY to "ความปลอดภัยสำหรับผู้ปกครอง",
    DomTextKey.CREATE_PIN_DESCRIPTION to "ตั้งรหัส 4 หลักด้วยรีโมตของคุณ",
    DomTextKey.ENTER_PIN_DESCRIPTION to "ป้อนรหัส 4 หลักเพื่อสลับการล็อก",
    DomTextKey.WRONG_PIN to "รหัส PIN ไม่ถูกต้อง โปรดลองอีกครั้ง",
    DomTextKey.PARENTAL_STORAGE_ERROR to "พื้นที่จัดเก็บที่ปลอดภัยไม่พร้อมใช้งาน โปรดลองอีกครั้ง",
    DomTextKey.PARENTAL_RETRY_LATER to "พยายามหลายครั้งเกินไป โปรดลองอีกครั้งใน",

    DomTextKey.MOVIE_LABEL to "ภาพยนตร์",

    DomTextKey.M3U_LINK_EMPTY_INVALID to "ลิงก์ M3U ว่างเปล่าหรือไม่ถูกต้อง",
    DomTextKey.SERVER_REFUSED_ACCESS to "เซิร์ฟเวอร์ปฏิเสธข้อมูลเข้าสู่ระบบของเพลย์ลิสต์นี้",
    DomTextKey.SUBSCRIPTION_EXPIRED_ON to "การสมัครสมาชิกของคุณหมดอายุเมื่อ %s",
    DomTextKey.LIVE_CATEGORIES_UNAVAILABLE to "ไม่สามารถโหลดหมวดหมู่ทีวีสดได้ โปรดลองอีกครั้งในอีกไม่กี่วินาที",
    DomTextKey.TEMPORARY_CHANNEL_LOAD_FAILURE to "การโหลดช่องล้มเหลวชั่วคราว เพลย์ลิสต์ยังไม่ถูกทำเครื่องหมายว่าไม่ถูกต้อง",
    DomTextKey.PREPARING_CHANNELS to "กำลังโหลดและกำหนดค่าช่อง...",
    DomTextKey.MOVIE_SYNOPSIS_UNAVAILABLE to "ไม่มีเรื่องย่อสำหรับภาพยนตร์นี้",

    DomTextKey.WATCH_NOW to "ดูตอนนี้",
    DomTextKey.FAVORITE_LABEL to "รายการโปรด",
    DomTextKey.LIST_INFO to "ข้อมูลรายการ",
    DomTextKey.RATING_LABEL to "คะแนน",
    DomTextKey.FORMAT_LABEL to "รูปแบบ",
    DomTextKey.DURATION_LABEL to "ระยะเวลา",
    DomTextKey.CAST_LABEL to "นักแสดง",
    DomTextKey.DIRECTOR_LABEL to "ผู้กำกับ",
    DomTextKey.RELEASE_DATE_LABEL to "วันที่ออกฉาย",
    DomTextKey.COUNTRY_LABEL to "ประเทศ",

    DomTextKey.CHANNEL_SINGULAR to "ช่อง",
    DomTextKey.CHANNEL_PLURAL to "ช่อง",

    DomTextKey.MOVIE_SINGULAR to "ภาพยนตร์",
    DomTextKey.MOVIE_PLURAL to "ภาพยนตร์",

    DomTextKey.SERIES_SINGULAR to "ซีรีส์",
    DomTextKey.SERIES_PLURAL to "ซีรีส์",

    DomTextKey.RADIO_SINGULAR to "วิทยุ",
    DomTextKey.RADIO_PLURAL to "วิทยุ",

    DomTextKey.ITEM_SINGULAR to "รายการ",
    DomTextKey.ITEM_PLURAL to "รายการ"
)

/**
 * Returns the Thai table so that other code can look texts up by key. The map is built only once,
 * when the file-level property is initialized, so this call does no work beyond returning a
 * reference. A lookup on the result gives null for any key the table lacks. Falling back to
 * another language in that case is up to the caller.
 */
fun getThaiTexts(): Map<DomTextKey, String> {
    // This returns the shared instance itself, not a copy. The declared Map type is read-only, so
    // callers get no put or remove through it, and every caller sees the same entries.
    return thaiTexts
}
