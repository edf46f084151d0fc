/*
 * Holds the account response's user info, which may be absent.
 */
package com.miberix.miberix

data class XtreamAccountInfo(
    val user_info: XtreamUserInfo?
)
