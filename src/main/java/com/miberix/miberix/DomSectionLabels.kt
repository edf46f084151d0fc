package com.miberix.miberix

/**
 * Title of the preparation screen for a catalog section ("live", "movies", "series", "radios", as
 * in DomCatalogSection). Any other section gets the generic content title.
 */
internal fun domSectionPreparationTitle(section: String, language: DomAppLanguage): String =
    domText(
        language,
        when (section) {
            DomCatalogSection.LIVE -> DomTextKey.PREPARE_LIVE
            DomCatalogSection.MOVIES -> DomTextKey.PREPARE_MOVIES
            DomCatalogSection.SERIES -> DomTextKey.PREPARE_SERIES
            DomCatalogSection.RADIOS -> DomTextKey.PREPARE_RADIOS
            else -> DomTextKey.PREPARE_CONTENT
        }
    )

/**
 * Word shown after an item count of a section: the singular form for exactly one item, the plural
 * form for any other count. Any other section counts generic items.
 */
internal fun domSectionItemLabel(section: String, count: Int, language: DomAppLanguage): String {
    val singular = count == 1
    return domText(
        language,
        when (section) {
            DomCatalogSection.LIVE -> if (singular) DomTextKey.CHANNEL_SINGULAR else DomTextKey.CHANNEL_PLURAL
            DomCatalogSection.MOVIES -> if (singular) DomTextKey.MOVIE_SINGULAR else DomTextKey.MOVIE_PLURAL
            DomCatalogSection.SERIES -> if (singular) DomTextKey.SERIES_SINGULAR else DomTextKey.SERIES_PLURAL
            DomCatalogSection.RADIOS -> if (singular) DomTextKey.RADIO_SINGULAR else DomTextKey.RADIO_PLURAL
            else -> if (singular) DomTextKey.ITEM_SINGULAR else DomTextKey.ITEM_PLURAL
        }
    )
}
