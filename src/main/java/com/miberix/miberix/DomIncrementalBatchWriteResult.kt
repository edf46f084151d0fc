/*
 * Holds the inserted, updated and unchanged counts from one batch write.
 */
package com.miberix.miberix

data class DomIncrementalBatchWriteResult(
    val insertedCount: Int = 0,
    val updatedCount: Int = 0,
    val unchangedCount: Int = 0
)
