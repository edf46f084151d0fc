/*
 * Writes one category row into the catalog_categories table. INSERT OR REPLACE overwrites any row
 * that conflicts on a key instead of failing. Room calls bind once for each entity and fills the
 * seven placeholders in the order of the column list.
 */
package com.miberix.miberix

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CatalogCategoryInsertAdapter : EntityInsertAdapter<CatalogCategoryEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_categories` (`playlistKey`,`section`,`categoryId`,`categoryName`,`itemCount`,`sortOrder`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CatalogCategoryEntity) {
        statement.bindText(1, entity.playlistKey)
        statement.bindText(2, entity.section)
        statement.bindText(3, entity.categoryId)
        statement.bindText(4, entity.categoryName)
        // Int fields are widened with toLong because bindLong is the only integer binder.
        statement.bindLong(5, entity.itemCount.toLong())
        statement.bindLong(6, entity.sortOrder.toLong())
        statement.bindLong(7, entity.updatedAtMillis)
    }
}
