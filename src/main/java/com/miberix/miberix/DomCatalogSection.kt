/*
 * Section names used as storage values and as the section strings of the catalog tables.
 */
package com.miberix.miberix

object DomCatalogSection {
    const val SERIES = "series"
    const val MOVIES = "movies"
    const val LIVE = "live"
    const val RADIOS = "radios"
    const val RADIOS_COMPLETE_COUNTS = "radios_complete_counts_v1"
}
