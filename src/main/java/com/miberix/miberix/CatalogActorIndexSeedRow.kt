/*
 * Pairs a catalog item id with its title for the actor index.
 */
package com.miberix.miberix

data class CatalogActorIndexSeedRow(
    val itemId: String,
    val title: String,
)
