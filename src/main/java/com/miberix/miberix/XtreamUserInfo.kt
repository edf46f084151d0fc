package com.miberix.miberix

/**
 * The user_info block of player_api.php. auth is 1 for a valid login; exp_date is a Unix time in
 * seconds, sent as text or as a number, or null when the account never expires.
 */
data class XtreamUserInfo(
    val auth: Int? = null,
    val status: String? = null,
    val exp_date: String? = null
)
