/*
 * Wraps a list of EPG listings; the list defaults to empty but is nullable, so readers must handle
 * null.
 */
package com.miberix.miberix

data class XtreamEpgResponse(
    val epg_listings: List<XtreamEpgListing>? = emptyList()
)
