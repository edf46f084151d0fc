/*
 * Decides which search phases report catalog progress and when an existing actor index may be
 * reused.
 */
package com.miberix.miberix

/**
 * Only BUILDING_INDEX and FALLBACK_SCAN report catalog progress.
 */
fun ActorCatalogSearchPhase.usesCatalogProgress(): Boolean =
    this == ActorCatalogSearchPhase.BUILDING_INDEX || this == ActorCatalogSearchPhase.FALLBACK_SCAN

/**
 * Reuse needs positive, matching totals and revisions and an existing data file. For example,
 * totals 500/500 with revisions 0/0 still fail.
 */
fun canReuseActorCatalogIndex(
    indexedCatalogTotal: Int,
    requestedCatalogTotal: Int,
    indexedCatalogRevision: Long,
    requestedCatalogRevision: Long,
    dataFileExists: Boolean,
): Boolean = requestedCatalogTotal > 0 &&
    indexedCatalogTotal == requestedCatalogTotal &&
    requestedCatalogRevision > 0L &&
    indexedCatalogRevision == requestedCatalogRevision &&
    dataFileExists
