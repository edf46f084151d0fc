/*
 * Holds one channel entry; stream_url defaults to empty and, unlike the other fields, can be
 * reassigned.
 */
package com.miberix.miberix

data class XtreamChannel(
    val stream_id: Int,
    val name: String,
    val category_id: String,
    var stream_url: String = "",
    val stream_icon: String? = null
)
