package com.miberix.miberix

internal fun domCatalogSyncOrder(prioritySection: String?): List<String> {
    val base = listOf("live", "movies", "series", "radios")
    // A null or unknown priority keeps the default order; "series" gives series, live, movies,
    // radios.
    if (prioritySection !in base) return base
    return listOf(prioritySection!!) + base.filter { it != prioritySection }
}

internal fun shouldUseGlobalRadioFallback(categories: List<XtreamCategory>): Boolean {
    return categories.isEmpty()
}

internal fun isPersistedSectionCacheComplete(
    syncStatus: String?,
    storedTotal: Int,
    actualCount: Int
): Boolean {
    // A zero or negative stored total never counts as complete.
    if (storedTotal <= 0 || actualCount < storedTotal) return false
    return syncStatus == null || syncStatus == "idle" || syncStatus == "success"
}
