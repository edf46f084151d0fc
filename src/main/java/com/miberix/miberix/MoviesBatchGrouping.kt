/*
 * A Kotlin Grouping of catalog item rows keyed by their raw categoryId, with no normalization,
 * re-iterating the source on each aggregation.
 */
package com.miberix.miberix

class MoviesBatchGrouping(private val source: Iterable<CatalogItemEntity>) : Grouping<CatalogItemEntity, String> {
    override fun sourceIterator(): Iterator<CatalogItemEntity> = source.iterator()

    override fun keyOf(element: CatalogItemEntity): String = element.categoryId
}
