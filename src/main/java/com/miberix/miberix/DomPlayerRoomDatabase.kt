/*
 * Room database over the five catalog entity tables at schema version 7. All access goes through
 * catalogDao, and no schema file is exported.
 */
package com.miberix.miberix

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        CatalogCategoryEntity::class,
        CatalogItemEntity::class,
        CatalogMovieDetailEntity::class,
        CatalogSectionCountEntity::class,
        CatalogSyncStateEntity::class
    ],
    version = 7,
    exportSchema = false
)
abstract class DomPlayerRoomDatabase : RoomDatabase() {
    abstract fun catalogDao(): DomCatalogDao
}
