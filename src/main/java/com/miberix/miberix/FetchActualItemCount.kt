package com.miberix.miberix

/** Conta gli item reali in cache per la sezione indicata. */
private suspend fun fetchActualItemCount(
    repository: DomCatalogRepository,
    playlist: Playlist,
    section: String,
): Int = repository.getActualItemCountBySection(domCacheKey(playlist), section)
