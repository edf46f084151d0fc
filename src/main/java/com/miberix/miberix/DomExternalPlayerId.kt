/*
 * Lists the selectable players, each with the string saved in preferences and, for external
 * players, the package that intents target.
 */
package com.miberix.miberix

import java.util.Locale

enum class DomExternalPlayerId(
    val storageValue: String,
    val packageName: String?,
) {
    INTERNAL("internal", null),
    VLC("vlc", "org.videolan.vlc"),
    MX_PLAYER_PRO("mx_player_pro", "com.mxtech.videoplayer.pro"),
    MX_PLAYER_FREE("mx_player_free", "com.mxtech.videoplayer.ad"),
    JUST_PLAYER("just_player", "com.brouken.player"),
    NOVA_VIDEO_PLAYER("nova_video_player", "org.courville.nova"),
    ;

    companion object {
        /**
         * Input is trimmed and lowercased before matching, so a stored value with stray spaces or
         * capitals still matches; null, empty or unknown values give INTERNAL.
         */
        fun fromStorageValue(rawValue: String?): DomExternalPlayerId {
            val normalizedValue = rawValue.orEmpty().trim().lowercase(Locale.ROOT)
            return entries.firstOrNull { it.storageValue == normalizedValue } ?: INTERNAL
        }
    }
}
