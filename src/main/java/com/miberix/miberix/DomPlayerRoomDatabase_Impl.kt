/*
 * Defines the SQLite schema and open-time behaviour for a Room database of per-playlist catalog
 * data: categories, items, movie details, section totals and sync status. When Room opens the
 * database it takes the delegate from createOpenDelegate and calls createAllTables for a fresh
 * file, dropAllTables for a destructive reset, or onValidateSchema to compare the live tables with
 * the expected layout. The table names are repeated in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables, so a table added or renamed in
 * one place must be changed in all of them. The one DAO shares this database instance and is built
 * lazily on first use.
 */
package com.miberix.miberix

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CANONICAL_REPRESENTATION_FOR_TYPEALIAS", "NAME_SHADOWING", "PRIVATE_PROPERTY_NAME", "RedundantVisibilityModifier", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "UnusedImport"])
public class DomPlayerRoomDatabase_Impl : DomPlayerRoomDatabase() {
  /**
   * Built on the first catalogDao() call and reused afterwards; Kotlin's default lazy is
   * synchronized, so concurrent first calls still get a single DomCatalogDao_Impl bound to this
   * database.
   */
  private val _domCatalogDao: Lazy<DomCatalogDao> = lazy {
    DomCatalogDao_Impl(this)
  }

  /**
   * Room calls this once while opening the database; the returned delegate holds every schema
   * step, while the open itself stays with Room.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Passes schema version 2 and two identity hashes; the first hash must equal the value
    // inserted into room_master_table in createAllTables, or Room will treat the stored schema as
    // different from this one.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "d83a43cded8e691540789e846c2844a1", "b156ca420764192c2765155994b84149") {
      // Runs only when the database file has no schema yet; IF NOT EXISTS keeps each statement
      // harmless if a table or index already exists.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Each catalog table is keyed by playlistKey first, so rows from different playlists never
        // collide; here a category is unique per playlistKey, section and categoryId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_categories` (`playlistKey` TEXT NOT NULL, `section` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `itemCount` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`playlistKey`, `section`, `categoryId`))")
        // Supports reading one playlist section's categories already ordered by sortOrder without
        // a separate sort step.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_categories_playlistKey_section_sortOrder` ON `catalog_categories` (`playlistKey`, `section`, `sortOrder`)")
        // Only imageUrl, rating, year, genre and duration may hold NULL; every other column is NOT
        // NULL, and the validation below expects exactly this nullability.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_items` (`playlistKey` TEXT NOT NULL, `section` TEXT NOT NULL, `itemId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `title` TEXT NOT NULL, `imageUrl` TEXT, `streamUrl` TEXT NOT NULL, `containerExtension` TEXT NOT NULL, `rating` TEXT, `year` TEXT, `genre` TEXT, `duration` TEXT, `sortOrder` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`playlistKey`, `section`, `itemId`))")
        // Serves whole-section listings in sortOrder; the next index adds categoryId so one
        // category's items can be read in order too.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_playlistKey_section_sortOrder` ON `catalog_items` (`playlistKey`, `section`, `sortOrder`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_items_playlistKey_section_categoryId_sortOrder` ON `catalog_items` (`playlistKey`, `section`, `categoryId`, `sortOrder`)")
        // Movie details are keyed by playlistKey and the integer streamId, not by section, and
        // every text column is NOT NULL, so callers must store empty strings rather than nulls.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_movie_details` (`playlistKey` TEXT NOT NULL, `streamId` INTEGER NOT NULL, `name` TEXT NOT NULL, `tmdbId` TEXT NOT NULL, `movieImage` TEXT NOT NULL, `backdropPath` TEXT NOT NULL, `plot` TEXT NOT NULL, `description` TEXT NOT NULL, `overview` TEXT NOT NULL, `genre` TEXT NOT NULL, `cast` TEXT NOT NULL, `director` TEXT NOT NULL, `releaseDate` TEXT NOT NULL, `duration` TEXT NOT NULL, `youtubeTrailer` TEXT NOT NULL, `rating` TEXT NOT NULL, `country` TEXT NOT NULL, `containerExtension` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`playlistKey`, `streamId`))")
        // Holds one total per playlistKey and section; a second write for the same pair needs a
        // replace or update because of the composite primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_section_counts` (`playlistKey` TEXT NOT NULL, `section` TEXT NOT NULL, `totalCount` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`playlistKey`, `section`))")
        // Tracks one sync record per playlistKey and section; errorMessage is the only nullable
        // column and the two timestamps are required integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_sync_state` (`playlistKey` TEXT NOT NULL, `section` TEXT NOT NULL, `status` TEXT NOT NULL, `lastStartedAtMillis` INTEGER NOT NULL, `lastFinishedAtMillis` INTEGER NOT NULL, `errorMessage` TEXT, PRIMARY KEY(`playlistKey`, `section`))")
        // Room keeps its identity hash in this table and compares it with the delegate's hash on
        // later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE leaves a single identity row no matter how often this runs; the hash
        // text must stay equal to the first hash given to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd83a43cded8e691540789e846c2844a1')")
      }

      // Drops the five catalog tables but not room_master_table; their indices go with them, and
      // all catalog data is lost.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `catalog_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_items`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_movie_details`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_section_counts`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_sync_state`")
      }

      // Left empty because this database needs no extra step after its tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on each opened connection so observers of the five tables are told
      // about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step and removes FTS sync triggers so migrations can alter
      // tables freely.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Left empty: this database needs no work once migrations finish.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks each table in turn against the layout it expects and returns at the first mismatch,
      // so later tables go unchecked and the failure message names only that one table.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Keys are column names; in each Column the boolean is the NOT NULL flag and the integer
        // is the column's position in the primary key, with 0 meaning it is not part of the key.
        val _columnsCatalogCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // playlistKey, section and categoryId carry positions 1, 2 and 3, matching PRIMARY
        // KEY(playlistKey, section, categoryId) in createAllTables; a different order there would
        // fail this check.
        _columnsCatalogCategories.put("playlistKey", TableInfo.Column("playlistKey", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogCategories.put("section", TableInfo.Column("section", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogCategories.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 3,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Position 0 marks categoryName as outside the key; true matches its NOT NULL constraint.
        _columnsCatalogCategories.put("categoryName", TableInfo.Column("categoryName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogCategories.put("itemCount", TableInfo.Column("itemCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogCategories.put("updatedAtMillis", TableInfo.Column("updatedAtMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Stays empty because no catalog table declares a foreign key; an empty set still has to
        // match what is read back.
        val _foreignKeysCatalogCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index name, uniqueness false, columns and sort orders must all match the CREATE INDEX
        // statement, or the comparison below fails.
        _indicesCatalogCategories.add(TableInfo.Index("index_catalog_categories_playlistKey_section_sortOrder",
            false, listOf("playlistKey", "section", "sortOrder"), listOf("ASC", "ASC", "ASC")))
        val _infoCatalogCategories: TableInfo = TableInfo("catalog_categories",
            _columnsCatalogCategories, _foreignKeysCatalogCategories, _indicesCatalogCategories)
        // Reads the table's current columns, foreign keys and indices from this connection so they
        // can be compared with the expected TableInfo.
        val _existingCatalogCategories: TableInfo = read(connection, "catalog_categories")
        // A failed check returns false with text that shows the entity class plus the expected and
        // found layouts, which Room reports as a schema mismatch.
        if (!_infoCatalogCategories.equals(_existingCatalogCategories)) {
          return ValidationResult(false, """
              |catalog_categories(com.miberix.miberix.CatalogCategoryEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogCategories + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogCategories)
        }
        // catalog_items uses the same key scheme with itemId as the third key column and
        // categoryId as an ordinary column.
        val _columnsCatalogItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatalogItems.put("playlistKey", TableInfo.Column("playlistKey", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("section", TableInfo.Column("section", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("itemId", TableInfo.Column("itemId", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // false marks imageUrl as nullable, matching the column without NOT NULL in the CREATE
        // TABLE; rating, year, genre and duration below follow the same rule.
        _columnsCatalogItems.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("containerExtension", TableInfo.Column("containerExtension",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("rating", TableInfo.Column("rating", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("year", TableInfo.Column("year", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("genre", TableInfo.Column("genre", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("duration", TableInfo.Column("duration", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogItems.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_playlistKey_section_sortOrder",
            false, listOf("playlistKey", "section", "sortOrder"), listOf("ASC", "ASC", "ASC")))
        // Both catalog_items indices are listed; if either is missing from the live table, or if
        // the live table has an extra index, the sets differ and validation fails.
        _indicesCatalogItems.add(TableInfo.Index("index_catalog_items_playlistKey_section_categoryId_sortOrder",
            false, listOf("playlistKey", "section", "categoryId", "sortOrder"), listOf("ASC", "ASC",
            "ASC", "ASC")))
        val _infoCatalogItems: TableInfo = TableInfo("catalog_items", _columnsCatalogItems,
            _foreignKeysCatalogItems, _indicesCatalogItems)
        val _existingCatalogItems: TableInfo = read(connection, "catalog_items")
        if (!_infoCatalogItems.equals(_existingCatalogItems)) {
          return ValidationResult(false, """
              |catalog_items(com.miberix.miberix.CatalogItemEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogItems + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogItems)
        }
        // Key positions are 1 for playlistKey and 2 for streamId; every other column has position
        // 0 and is NOT NULL.
        val _columnsCatalogMovieDetails: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatalogMovieDetails.put("playlistKey", TableInfo.Column("playlistKey", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("streamId", TableInfo.Column("streamId", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("tmdbId", TableInfo.Column("tmdbId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("movieImage", TableInfo.Column("movieImage", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("backdropPath", TableInfo.Column("backdropPath", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("plot", TableInfo.Column("plot", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("description", TableInfo.Column("description", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("overview", TableInfo.Column("overview", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("genre", TableInfo.Column("genre", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("cast", TableInfo.Column("cast", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("director", TableInfo.Column("director", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("releaseDate", TableInfo.Column("releaseDate", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("duration", TableInfo.Column("duration", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("youtubeTrailer", TableInfo.Column("youtubeTrailer", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("rating", TableInfo.Column("rating", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("country", TableInfo.Column("country", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("containerExtension", TableInfo.Column("containerExtension",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMovieDetails.put("updatedAtMillis", TableInfo.Column("updatedAtMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // This table has neither foreign keys nor indices, so both sets are empty and any index
        // added on the live table would fail the check.
        val _foreignKeysCatalogMovieDetails: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogMovieDetails: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogMovieDetails: TableInfo = TableInfo("catalog_movie_details",
            _columnsCatalogMovieDetails, _foreignKeysCatalogMovieDetails,
            _indicesCatalogMovieDetails)
        val _existingCatalogMovieDetails: TableInfo = read(connection, "catalog_movie_details")
        if (!_infoCatalogMovieDetails.equals(_existingCatalogMovieDetails)) {
          return ValidationResult(false, """
              |catalog_movie_details(com.miberix.miberix.CatalogMovieDetailEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogMovieDetails + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogMovieDetails)
        }
        // Only the two key columns plus totalCount and updatedAtMillis are expected; any extra
        // column in the live table causes a mismatch.
        val _columnsCatalogSectionCounts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatalogSectionCounts.put("playlistKey", TableInfo.Column("playlistKey", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSectionCounts.put("section", TableInfo.Column("section", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSectionCounts.put("totalCount", TableInfo.Column("totalCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSectionCounts.put("updatedAtMillis", TableInfo.Column("updatedAtMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogSectionCounts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogSectionCounts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogSectionCounts: TableInfo = TableInfo("catalog_section_counts",
            _columnsCatalogSectionCounts, _foreignKeysCatalogSectionCounts,
            _indicesCatalogSectionCounts)
        val _existingCatalogSectionCounts: TableInfo = read(connection, "catalog_section_counts")
        if (!_infoCatalogSectionCounts.equals(_existingCatalogSectionCounts)) {
          return ValidationResult(false, """
              |catalog_section_counts(com.miberix.miberix.CatalogSectionCountEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogSectionCounts + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogSectionCounts)
        }
        // The last table checked; it is reached only after the four earlier tables all matched.
        val _columnsCatalogSyncState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatalogSyncState.put("playlistKey", TableInfo.Column("playlistKey", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSyncState.put("section", TableInfo.Column("section", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSyncState.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSyncState.put("lastStartedAtMillis", TableInfo.Column("lastStartedAtMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSyncState.put("lastFinishedAtMillis", TableInfo.Column("lastFinishedAtMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // errorMessage is the one nullable column here, so a sync record without an error can
        // store NULL.
        _columnsCatalogSyncState.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogSyncState: TableInfo = TableInfo("catalog_sync_state",
            _columnsCatalogSyncState, _foreignKeysCatalogSyncState, _indicesCatalogSyncState)
        val _existingCatalogSyncState: TableInfo = read(connection, "catalog_sync_state")
        if (!_infoCatalogSyncState.equals(_existingCatalogSyncState)) {
          return ValidationResult(false, """
              |catalog_sync_state(com.miberix.miberix.CatalogSyncStateEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogSyncState + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogSyncState)
        }
        // Reached only when all five tables matched; a null message means there is no error to
        // report.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose changes are tracked; the maps for shadow tables and views stay empty
   * because the schema has neither FTS tables nor views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These names must match the created tables exactly, or writes to an unlisted table will not
    // notify observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "catalog_categories",
        "catalog_items", "catalog_movie_details", "catalog_section_counts", "catalog_sync_state")
  }

  /**
   * Deletes the rows of the five tables while keeping their structure; the false argument says no
   * foreign keys are involved, which holds since none are declared.
   */
  public override fun clearAllTables() {
    super.performClear(false, "catalog_categories", "catalog_items", "catalog_movie_details",
        "catalog_section_counts", "catalog_sync_state")
  }

  /**
   * Maps each DAO to the type converter classes it needs so Room can check that they are provided
   * when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converter list comes from DomCatalogDao_Impl itself, so this entry follows any change to
    // what that DAO requires.
    _typeConvertersMap.put(DomCatalogDao::class, DomCatalogDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration spec classes are required for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list whatever specs are passed in, so Room builds no automatic migrations for
   * this database.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same DAO instance, created on the first call by the lazy field above.
   */
  public override fun catalogDao(): DomCatalogDao = _domCatalogDao.value
}
