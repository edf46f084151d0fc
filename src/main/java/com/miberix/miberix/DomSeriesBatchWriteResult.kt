/*
 * Pairs an inserted count with a String-keyed map of Int counts, returned together.
 */
package com.miberix.miberix

data class DomSeriesBatchWriteResult(
    val insertedCount: Int,
    val categoryCounts: Map<String, Int>
)
