/*
 * Upserts the total item count for one section of a playlist into catalog_section_counts. The four
 * columns are bound in query order.
 */
package com.miberix.miberix

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CatalogSectionCountInsertAdapter : EntityInsertAdapter<CatalogSectionCountEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_section_counts` (`playlistKey`,`section`,`totalCount`,`updatedAtMillis`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CatalogSectionCountEntity) {
        statement.bindText(1, entity.playlistKey)
        statement.bindText(2, entity.section)
        // totalCount is widened with toLong so it can be bound as a 64-bit integer.
        statement.bindLong(3, entity.totalCount.toLong())
        statement.bindLong(4, entity.updatedAtMillis)
    }
}
