/*
 * Holds a movie batch write's inserted count and its counts per category.
 */
package com.miberix.miberix

data class DomMovieBatchWriteResult(
    val insertedCount: Int,
    val categoryCounts: Map<String, Int>
)
