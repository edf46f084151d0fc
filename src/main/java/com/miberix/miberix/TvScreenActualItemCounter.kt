/*
 * Asks the catalog repository for the actual item count in the "live" section.
 */
package com.miberix.miberix

suspend fun countActualLiveItems(catalogRepository: DomCatalogRepository, playlistKey: String): Int = catalogRepository.getActualItemCountBySection(playlistKey, "live")
