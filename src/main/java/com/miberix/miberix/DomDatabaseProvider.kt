package com.miberix.miberix

import android.content.Context
import androidx.room.Room

/**
 * Holds the single DomPlayerRoomDatabase of the process; every repository works on it.
 */
object DomDatabaseProvider {
    private const val DATABASE_NAME = "dom_player_pro_catalog.db"

    @Volatile
    private var instance: DomPlayerRoomDatabase? = null

    fun get(context: Context): DomPlayerRoomDatabase {
        return instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                DomPlayerRoomDatabase::class.java,
                DATABASE_NAME
            )
                .addMigrations(DOM_MIGRATION_1_2)
                // The catalog is a copy of the provider's: a file from an unknown schema is
                // rebuilt empty and filled again by the next sync.
                .fallbackToDestructiveMigration(dropAllTables = true)
                .build()
                .also { instance = it }
        }
    }
}
