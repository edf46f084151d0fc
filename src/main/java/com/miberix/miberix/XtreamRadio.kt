package com.miberix.miberix

import com.google.gson.annotations.SerializedName

// ── Radio Xtream ──────────────────────────────────────────────────────────────

data class XtreamRadio(
    @SerializedName("num") val num: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_type") val streamType: String = "",
    @SerializedName("stream_id") val stream_id: Int = 0,
    @SerializedName("stream_icon") val stream_icon: String? = "",
    @SerializedName("epg_channel_id") val epgChannelId: String? = "",
    @SerializedName("added") val added: String? = "",
    @SerializedName("category_id") val category_id: String = "",
    @SerializedName("custom_sid") val customSid: String? = "",
    @SerializedName("direct_source") val directSource: String? = "",
    @SerializedName("container_extension") val containerExtension: String? = "",
    var stream_url: String = ""
)
