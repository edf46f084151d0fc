/*
 * Upserts the sync status of one playlist section into catalog_sync_state. Each write replaces the
 * stored row that conflicts with it, so only the latest state per key remains.
 */
package com.miberix.miberix

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CatalogSyncStateInsertAdapter : EntityInsertAdapter<CatalogSyncStateEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_sync_state` (`playlistKey`,`section`,`status`,`lastStartedAtMillis`,`lastFinishedAtMillis`,`errorMessage`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CatalogSyncStateEntity) {
        statement.bindText(1, entity.playlistKey)
        statement.bindText(2, entity.section)
        statement.bindText(3, entity.status)
        // Both timestamps are bound as plain Long values and have no null case.
        statement.bindLong(4, entity.lastStartedAtMillis)
        statement.bindLong(5, entity.lastFinishedAtMillis)
        // errorMessage is the only nullable column here; a null is stored as SQL NULL.
        val _tmp = entity.errorMessage
        if (_tmp == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmp)
        }
    }
}
