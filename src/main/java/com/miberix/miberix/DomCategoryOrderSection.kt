/*
 * Sections whose category order can be stored. Each pairs a preferences value with a catalog
 * section name. In all four entries both fields hold the same DomCatalogSection string, and
 * RADIOS_COMPLETE_COUNTS is used by none of them.
 */
package com.miberix.miberix

enum class DomCategoryOrderSection(
    val storageValue: String,
    val catalogSection: String,
) {
    LIVE(
        storageValue = DomCatalogSection.LIVE,
        catalogSection = DomCatalogSection.LIVE,
    ),
    MOVIES(
        storageValue = DomCatalogSection.MOVIES,
        catalogSection = DomCatalogSection.MOVIES,
    ),
    SERIES(
        storageValue = DomCatalogSection.SERIES,
        catalogSection = DomCatalogSection.SERIES,
    ),
    RADIOS(
        storageValue = DomCatalogSection.RADIOS,
        catalogSection = DomCatalogSection.RADIOS,
    ),
}
