/*
 * Writes one catalog item into catalog_items with INSERT OR REPLACE, so storing an item again
 * overwrites the conflicting row instead of failing. The fourteen placeholder indexes in bind
 * follow the column order in createQuery. Adding or reordering a column means changing both
 * together, or values land in the wrong columns.
 */
package com.miberix.miberix

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CatalogItemInsertAdapter : EntityInsertAdapter<CatalogItemEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_items` (`playlistKey`,`section`,`itemId`,`categoryId`,`title`,`imageUrl`,`streamUrl`,`containerExtension`,`rating`,`year`,`genre`,`duration`,`sortOrder`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CatalogItemEntity) {
        statement.bindText(1, entity.playlistKey)
        statement.bindText(2, entity.section)
        statement.bindText(3, entity.itemId)
        statement.bindText(4, entity.categoryId)
        statement.bindText(5, entity.title)
        // imageUrl, rating, year, genre and duration are nullable. Each is copied to a local so
        // Kotlin can smart-cast it after the null check. A null is stored as SQL NULL, not as an
        // empty string.
        val _tmp = entity.imageUrl
        if (_tmp == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmp)
        }
        statement.bindText(7, entity.streamUrl)
        statement.bindText(8, entity.containerExtension)
        val _tmp_1 = entity.rating
        if (_tmp_1 == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _tmp_1)
        }
        val _tmp_2 = entity.year
        if (_tmp_2 == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmp_2)
        }
        val _tmp_3 = entity.genre
        if (_tmp_3 == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmp_3)
        }
        val _tmp_4 = entity.duration
        if (_tmp_4 == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmp_4)
        }
        // sortOrder is widened from Int, while updatedAtMillis is bound as it is.
        statement.bindLong(13, entity.sortOrder.toLong())
        statement.bindLong(14, entity.updatedAtMillis)
    }
}
