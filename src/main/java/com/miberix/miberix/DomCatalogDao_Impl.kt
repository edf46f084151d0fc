/*
 * Implements the catalog DAO on Room's connection-based SQLite API, backed by five tables:
 * categories, items, section counts, movie details and sync state. Five insert adapters built once
 * in init write rows with INSERT OR REPLACE, and the replace and delete-playlist operations run
 * the superclass bodies inside one transaction. Every read prepares its SQL, binds the 1-based
 * parameters, steps through the rows and maps columns into entities or small projection rows,
 * closing the statement in a finally block. One-shot reads use a read-only connection; observe
 * methods return Flows that rerun their query whenever Room reports a write to the named table.
 */
package com.miberix.miberix

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Concrete DAO tied to a single RoomDatabase. All of its fields are vals assigned once in init, so
 * the instance holds no state that changes between calls; every query or write borrows a
 * connection from the database for the length of one call.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DomCatalogDao_Impl(
  __db: RoomDatabase,
) : DomCatalogDao() {
  /**
   * Database handle passed to every performSuspending, performInTransactionSuspending and
   * createFlow call. It supplies the connections, and it also supplies the table-change tracking
   * that makes the observe Flows emit again after a write.
   */
  private val __db: RoomDatabase

  /**
   * Adapter for catalog_categories rows. Its seven placeholders line up one to one with the column
   * list in its query, and its bind method must fill them in exactly that order.
   */
  private val __insertAdapterOfCatalogCategoryEntity: EntityInsertAdapter<CatalogCategoryEntity>

  /**
   * Adapter for catalog_items rows. It binds fourteen columns, five of which are nullable text
   * written as SQL NULL when the entity field is null.
   */
  private val __insertAdapterOfCatalogItemEntity: EntityInsertAdapter<CatalogItemEntity>

  /**
   * Adapter for catalog_section_counts. Each write carries a section's stored total and its
   * timestamp, which getSectionTotal and getSectionContentRevision later read back.
   */
  private val __insertAdapterOfCatalogSectionCountEntity: EntityInsertAdapter<CatalogSectionCountEntity>

  /**
   * Adapter for catalog_movie_details. It binds nineteen columns, all non-null, keyed in the
   * lookup queries by playlistKey plus an integer streamId.
   */
  private val __insertAdapterOfCatalogMovieDetailEntity: EntityInsertAdapter<CatalogMovieDetailEntity>

  /**
   * Adapter for catalog_sync_state rows. The only nullable column is errorMessage.
   */
  private val __insertAdapterOfCatalogSyncStateEntity: EntityInsertAdapter<CatalogSyncStateEntity>
  /**
   * The handle is stored first, then each adapter is built as an anonymous object. An adapter's
   * createQuery text is prepared when insert runs, and its bind fills that statement for one
   * entity at a time.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCatalogCategoryEntity = object : EntityInsertAdapter<CatalogCategoryEntity>() {
      // INSERT OR REPLACE means that when a new row collides with an existing one on a primary-key
      // or unique constraint, SQLite deletes the old row and inserts the new one. Writing a
      // category that already exists therefore overwrites every column instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_categories` (`playlistKey`,`section`,`categoryId`,`categoryName`,`itemCount`,`sortOrder`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column order in createQuery, so index 4 is
      // categoryName because it is the fourth name listed. If either the list or the binds is
      // reordered without the other, values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: CatalogCategoryEntity) {
        statement.bindText(1, entity.playlistKey)
        statement.bindText(2, entity.section)
        statement.bindText(3, entity.categoryId)
        statement.bindText(4, entity.categoryName)
        // itemCount and sortOrder are Kotlin Ints, widened to Long because SQLite binds integers
        // through the 64-bit bindLong call.
        statement.bindLong(5, entity.itemCount.toLong())
        statement.bindLong(6, entity.sortOrder.toLong())
        statement.bindLong(7, entity.updatedAtMillis)
      }
    }
    this.__insertAdapterOfCatalogItemEntity = object : EntityInsertAdapter<CatalogItemEntity>() {
      // The fourteen column names here must match the entity's columns one for one. The read
      // methods rebuild CatalogItemEntity from these same columns, looked up by name.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_items` (`playlistKey`,`section`,`itemId`,`categoryId`,`title`,`imageUrl`,`streamUrl`,`containerExtension`,`rating`,`year`,`genre`,`duration`,`sortOrder`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CatalogItemEntity) {
        statement.bindText(1, entity.playlistKey)
        statement.bindText(2, entity.section)
        statement.bindText(3, entity.itemId)
        statement.bindText(4, entity.categoryId)
        statement.bindText(5, entity.title)
        // The value is copied into a local so the null test and the bind see the same value. A
        // null imageUrl is stored as SQL NULL rather than as text, and the readers turn it back
        // into null through isNull.
        val _tmpImageUrl: String? = entity.imageUrl
        if (_tmpImageUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpImageUrl)
        }
        // streamUrl and containerExtension are non-null in the entity and always bound as text.
        // Only the fields around them have a NULL branch.
        statement.bindText(7, entity.streamUrl)
        statement.bindText(8, entity.containerExtension)
        // rating, year, genre and duration follow the same rule as imageUrl at indexes 9 to 12:
        // null in the entity means SQL NULL in the column.
        val _tmpRating: String? = entity.rating
        if (_tmpRating == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpRating)
        }
        val _tmpYear: String? = entity.year
        if (_tmpYear == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpYear)
        }
        val _tmpGenre: String? = entity.genre
        if (_tmpGenre == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpGenre)
        }
        val _tmpDuration: String? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpDuration)
        }
        // Position 13 stores the item's sortOrder. Every ordered item query sorts on this column
        // before falling back to a case-insensitive title comparison.
        statement.bindLong(13, entity.sortOrder.toLong())
        statement.bindLong(14, entity.updatedAtMillis)
      }
    }
    this.__insertAdapterOfCatalogSectionCountEntity = object : EntityInsertAdapter<CatalogSectionCountEntity>() {
      // Replacing on conflict keeps at most the one row per key that the table's constraints
      // allow. A new count for a section overwrites the previous total and timestamp instead of
      // adding a second row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_section_counts` (`playlistKey`,`section`,`totalCount`,`updatedAtMillis`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CatalogSectionCountEntity) {
        statement.bindText(1, entity.playlistKey)
        statement.bindText(2, entity.section)
        // totalCount is the stored section total, which observeSectionTotal and getSectionTotal
        // return. It is kept apart from the live COUNT(*) queries over catalog_items, so the two
        // numbers can differ until a caller writes a new count.
        statement.bindLong(3, entity.totalCount.toLong())
        statement.bindLong(4, entity.updatedAtMillis)
      }
    }
    this.__insertAdapterOfCatalogMovieDetailEntity = object : EntityInsertAdapter<CatalogMovieDetailEntity>() {
      // Nineteen placeholders for nineteen columns. The column named cast is backquoted in this
      // statement like every other column name.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_movie_details` (`playlistKey`,`streamId`,`name`,`tmdbId`,`movieImage`,`backdropPath`,`plot`,`description`,`overview`,`genre`,`cast`,`director`,`releaseDate`,`duration`,`youtubeTrailer`,`rating`,`country`,`containerExtension`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CatalogMovieDetailEntity) {
        statement.bindText(1, entity.playlistKey)
        // streamId is an Int widened to Long. observeMovieDetail binds its lookup key the same
        // way, so both sides compare integers.
        statement.bindLong(2, entity.streamId.toLong())
        statement.bindText(3, entity.name)
        // Every field from tmdbId to containerExtension is non-null in the entity and bound with
        // bindText. Unlike the item adapter, this adapter has no NULL branch at all.
        statement.bindText(4, entity.tmdbId)
        statement.bindText(5, entity.movieImage)
        statement.bindText(6, entity.backdropPath)
        statement.bindText(7, entity.plot)
        statement.bindText(8, entity.description)
        statement.bindText(9, entity.overview)
        statement.bindText(10, entity.genre)
        statement.bindText(11, entity.cast)
        statement.bindText(12, entity.director)
        statement.bindText(13, entity.releaseDate)
        statement.bindText(14, entity.duration)
        statement.bindText(15, entity.youtubeTrailer)
        statement.bindText(16, entity.rating)
        statement.bindText(17, entity.country)
        statement.bindText(18, entity.containerExtension)
        statement.bindLong(19, entity.updatedAtMillis)
      }
    }
    this.__insertAdapterOfCatalogSyncStateEntity = object : EntityInsertAdapter<CatalogSyncStateEntity>() {
      // Sync state is keyed by playlist and section. A later write for the same key replaces the
      // earlier status, timestamps and error message.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_sync_state` (`playlistKey`,`section`,`status`,`lastStartedAtMillis`,`lastFinishedAtMillis`,`errorMessage`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CatalogSyncStateEntity) {
        statement.bindText(1, entity.playlistKey)
        statement.bindText(2, entity.section)
        statement.bindText(3, entity.status)
        // The two timestamps are Longs bound directly, with no conversion.
        statement.bindLong(4, entity.lastStartedAtMillis)
        statement.bindLong(5, entity.lastFinishedAtMillis)
        // A null errorMessage is stored as SQL NULL. observeSyncState maps it back to null through
        // isNull.
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpErrorMessage)
        }
      }
    }
  }

  /**
   * The flags mean read-write and in a transaction, so the whole list commits together. If any row
   * fails to insert, the exception propagates and the transaction rolls back, leaving none of the
   * batch written; an empty list writes no rows.
   */
  public override suspend fun upsertCategories(categories: List<CatalogCategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogCategoryEntity.insert(_connection, categories)
  }

  /**
   * The whole batch is written in one transaction, so 500 items cost one commit rather than 500.
   * Items that match existing keys are replaced, not duplicated.
   */
  public override suspend fun upsertItems(items: List<CatalogItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogItemEntity.insert(_connection, items)
  }

  /**
   * Single-entity overload of the adapter's insert. It still runs in its own write transaction.
   */
  public override suspend fun upsertSectionCount(count: CatalogSectionCountEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogSectionCountEntity.insert(_connection, count)
  }

  /**
   * A detail row for an existing playlistKey and streamId is overwritten whole. Every field is
   * replaced, including updatedAtMillis.
   */
  public override suspend fun upsertMovieDetail(detail: CatalogMovieDetailEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogMovieDetailEntity.insert(_connection, detail)
  }

  /**
   * Each write fully replaces the previous state for that playlist and section, because the
   * adapter's statement uses INSERT OR REPLACE.
   */
  public override suspend fun upsertSyncState(state: CatalogSyncStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogSyncStateEntity.insert(_connection, state)
  }

  /**
   * Runs the superclass body inside one database transaction. Any DAO writes it issues on this
   * database join that transaction and commit or roll back together, so readers never see a
   * section with its categories half replaced.
   */
  public override suspend fun replaceCategoriesForSection(
    playlistKey: String,
    section: String,
    categories: List<CatalogCategoryEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    super@DomCatalogDao_Impl.replaceCategoriesForSection(playlistKey, section, categories)
  }

  /**
   * The superclass replacement for one category's items runs inside a single transaction. If it
   * throws partway through, the changes it has already made are rolled back.
   */
  public override suspend fun replaceItemsForCategory(
    playlistKey: String,
    section: String,
    categoryId: String,
    items: List<CatalogItemEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    super@DomCatalogDao_Impl.replaceItemsForCategory(playlistKey, section, categoryId, items)
  }

  /**
   * The same transactional wrapper, applied to the section-wide replacement of items.
   */
  public override suspend fun replaceItemsForSection(
    playlistKey: String,
    section: String,
    items: List<CatalogItemEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    super@DomCatalogDao_Impl.replaceItemsForSection(playlistKey, section, items)
  }

  /**
   * Categories, items and the section count are all passed to one call, so the superclass body can
   * change all three tables inside a single transaction. Flows watching those tables are notified
   * only after the commit.
   */
  public override suspend fun replaceLiveCatalogAtomically(
    playlistKey: String,
    section: String,
    categories: List<CatalogCategoryEntity>,
    items: List<CatalogItemEntity>,
    sectionCount: CatalogSectionCountEntity,
  ): Unit = performInTransactionSuspending(__db) {
    super@DomCatalogDao_Impl.replaceLiveCatalogAtomically(playlistKey, section, categories, items, sectionCount)
  }

  /**
   * Each of begin and finish runs in its own transaction. Writes a caller makes between the two
   * calls belong to neither transaction and commit on their own.
   */
  public override suspend fun beginStreamingReplaceForSection(
    playlistKey: String,
    section: String,
    categories: List<CatalogCategoryEntity>,
    emptySectionCount: CatalogSectionCountEntity,
  ): Unit = performInTransactionSuspending(__db) {
    super@DomCatalogDao_Impl.beginStreamingReplaceForSection(playlistKey, section, categories,
        emptySectionCount)
  }

  /**
   * Counterpart to beginStreamingReplaceForSection. It takes the final count and the categories
   * and hands them to the superclass inside a new transaction.
   */
  public override suspend fun finishStreamingReplaceForSection(
    playlistKey: String,
    section: String,
    categories: List<CatalogCategoryEntity>,
    finalSectionCount: CatalogSectionCountEntity,
  ): Unit = performInTransactionSuspending(__db) {
    super@DomCatalogDao_Impl.finishStreamingReplaceForSection(playlistKey, section, categories,
        finalSectionCount)
  }

  /**
   * Runs the superclass delete inside one transaction. The per-table deletes further down, such as
   * deleteItemsForPlaylist, each open their own transaction when called alone, but they join this
   * one when the superclass calls them from here.
   */
  public override suspend fun deletePlaylist(playlistKey: String): Unit = performInTransactionSuspending(__db) {
    super@DomCatalogDao_Impl.deletePlaylist(playlistKey)
  }

  /**
   * Returns a Flow that runs the query once when collected and again after every committed write
   * to catalog_categories. Tracking is per table, so a write for a different playlist or section
   * also triggers a new query and a new emission.
   */
  public override fun observeCategories(playlistKey: String, section: String): Flow<List<CatalogCategoryEntity>> {
    // trimMargin strips everything up to and including the leading bar on each line. Ties on
    // sortOrder fall back to a case-insensitive name comparison, so with equal sortOrder 0,
    // "Alpha" comes before "beta".
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_categories
        |        WHERE playlistKey = ? AND section = ?
        |        ORDER BY sortOrder ASC, categoryName COLLATE NOCASE ASC
        |        
        """.trimMargin()
    // The false argument means the query does not open a transaction. The array lists the tables
    // whose changes rerun this block.
    return createFlow(__db, false, arrayOf("catalog_categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The indexes match the order of the ? marks in the WHERE clause: 1 is playlistKey, 2 is
        // section.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        // Because the query uses SELECT *, each column is looked up by name. getColumnIndexOrThrow
        // throws if a name is absent, which happens if the table schema and this mapping drift
        // apart.
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(_stmt, "categoryName")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogCategoryEntity> = mutableListOf()
        // step() moves to the next row and returns false once the rows run out. When nothing
        // matches, the loop never runs and the result is an empty list, not null.
        while (_stmt.step()) {
          val _item: CatalogCategoryEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpCategoryName: String
          _tmpCategoryName = _stmt.getText(_columnIndexOfCategoryName)
          val _tmpItemCount: Int
          // Integer columns are read as Long and narrowed to Int to match the entity's field
          // types.
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          // The constructor arguments are positional and must follow the entity's parameter order,
          // not the order of the table's columns.
          _item = CatalogCategoryEntity(_tmpPlaylistKey,_tmpSection,_tmpCategoryId,_tmpCategoryName,_tmpItemCount,_tmpSortOrder,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even if reading a column or
        // building an entity throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of observeCategories with identical SQL. If the ordering or filtering in one
   * is changed, the other must be changed to match, or screens using the two will disagree.
   */
  public override suspend fun getCategories(playlistKey: String, section: String): List<CatalogCategoryEntity> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_categories
        |        WHERE playlistKey = ? AND section = ?
        |        ORDER BY sortOrder ASC, categoryName COLLATE NOCASE ASC
        |        
        """.trimMargin()
    // The flags mean read-only and no transaction: a single SELECT needs neither a write
    // connection nor a transaction to stay consistent.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(_stmt, "categoryName")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogCategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogCategoryEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpCategoryName: String
          _tmpCategoryName = _stmt.getText(_columnIndexOfCategoryName)
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _item = CatalogCategoryEntity(_tmpPlaylistKey,_tmpSection,_tmpCategoryId,_tmpCategoryName,_tmpItemCount,_tmpSortOrder,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the items of one category in display order and emits again on any write to
   * catalog_items. Writes to catalog_categories do not trigger it, because that table is not in
   * the watched list.
   */
  public override fun observeItemsByCategory(
    playlistKey: String,
    section: String,
    categoryId: String,
  ): Flow<List<CatalogItemEntity>> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ? AND categoryId = ?
        |        ORDER BY sortOrder ASC, title COLLATE NOCASE ASC
        |        
        """.trimMargin()
    // Only catalog_items is watched, because that is the only table this query reads.
    return createFlow(__db, false, arrayOf("catalog_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        // The third ? narrows the result to one category within the section.
        _stmt.bindText(_argIndex, categoryId)
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // Each nullable column is tested with isNull before it is read, so a SQL NULL becomes a
          // Kotlin null rather than a text value.
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
          val _tmpRating: String?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(_columnIndexOfRating)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          // All fourteen values are passed in the entity's constructor order. The nullable ones
          // are null wherever the column held SQL NULL.
          _item = CatalogItemEntity(_tmpPlaylistKey,_tmpSection,_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpStreamUrl,_tmpContainerExtension,_tmpRating,_tmpYear,_tmpGenre,_tmpDuration,_tmpSortOrder,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Suspending one-shot read with the same SQL and row mapping as observeItemsByCategory,
   * returning the full list in one call.
   */
  public override suspend fun getItemsByCategory(
    playlistKey: String,
    section: String,
    categoryId: String,
  ): List<CatalogItemEntity> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ? AND categoryId = ?
        |        ORDER BY sortOrder ASC, title COLLATE NOCASE ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        _stmt.bindText(_argIndex, categoryId)
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
          val _tmpRating: String?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(_columnIndexOfRating)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _item = CatalogItemEntity(_tmpPlaylistKey,_tmpSection,_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpStreamUrl,_tmpContainerExtension,_tmpRating,_tmpYear,_tmpGenre,_tmpDuration,_tmpSortOrder,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows actually present in catalog_items, as opposed to the itemCount stored on the
   * category row. Comparing the two shows whether the stored figure is out of date.
   */
  public override fun observeActualItemCountByCategory(
    playlistKey: String,
    section: String,
    categoryId: String,
  ): Flow<Int> {
    val _sql: String = """
        |
        |        SELECT COUNT(*)
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ? AND categoryId = ?
        |        
        """.trimMargin()
    // The count is re-emitted after every write to catalog_items, even writes that leave this
    // category's count unchanged.
    return createFlow(__db, false, arrayOf("catalog_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        _stmt.bindText(_argIndex, categoryId)
        val _result: Int
        // COUNT(*) always yields exactly one row, holding 0 when nothing matches, so the step
        // succeeds and the count is taken from that row.
        if (_stmt.step()) {
          val _tmp: Int
          // The aggregate column has no name to look up, so it is read by position 0.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as observeActualItemCountByCategory, run once on a read-only connection.
   */
  public override suspend fun getActualItemCountByCategory(
    playlistKey: String,
    section: String,
    categoryId: String,
  ): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*)
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ? AND categoryId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        _stmt.bindText(_argIndex, categoryId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Offset-based paging in display order. With limit 50 and offset 100, it returns the 101st to
   * 150th matching rows; an offset past the last row gives an empty list.
   */
  public override suspend fun getItemsByCategoryPage(
    playlistKey: String,
    section: String,
    categoryId: String,
    limit: Int,
    offset: Int,
  ): List<CatalogItemEntity> {
    // Offset paging stays stable only while the table does not change between calls. An insert or
    // delete between two pages shifts which rows each offset reaches.
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ? AND categoryId = ?
        |        ORDER BY sortOrder ASC, title COLLATE NOCASE ASC
        |        LIMIT ? OFFSET ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        _stmt.bindText(_argIndex, categoryId)
        _argIndex = 4
        // The limit is bound as an integer. In SQLite a negative LIMIT means no limit, so passing
        // -1 returns every row from the offset onward.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
          val _tmpRating: String?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(_columnIndexOfRating)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _item = CatalogItemEntity(_tmpPlaylistKey,_tmpSection,_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpStreamUrl,_tmpContainerExtension,_tmpRating,_tmpYear,_tmpGenre,_tmpDuration,_tmpSortOrder,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the entire section into memory and does so again on every write to catalog_items. For
   * large sections the paged methods below read less per call.
   */
  public override fun observeItemsBySection(playlistKey: String, section: String): Flow<List<CatalogItemEntity>> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ?
        |        ORDER BY sortOrder ASC, title COLLATE NOCASE ASC
        |        
        """.trimMargin()
    // Same table watch as the category Flow. Any item write, for any playlist, reruns this query.
    return createFlow(__db, false, arrayOf("catalog_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
          val _tmpRating: String?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(_columnIndexOfRating)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _item = CatalogItemEntity(_tmpPlaylistKey,_tmpSection,_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpStreamUrl,_tmpContainerExtension,_tmpRating,_tmpYear,_tmpGenre,_tmpDuration,_tmpSortOrder,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot, non-observing read of the whole section in display order.
   */
  public override suspend fun getItemsBySection(playlistKey: String, section: String): List<CatalogItemEntity> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ?
        |        ORDER BY sortOrder ASC, title COLLATE NOCASE ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
          val _tmpRating: String?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(_columnIndexOfRating)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _item = CatalogItemEntity(_tmpPlaylistKey,_tmpSection,_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpStreamUrl,_tmpContainerExtension,_tmpRating,_tmpYear,_tmpGenre,_tmpDuration,_tmpSortOrder,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lookup by the three key parts. LIMIT 1 stops after the first match, and the method returns
   * null when no row matches.
   */
  public override suspend fun getItemById(
    playlistKey: String,
    section: String,
    itemId: String,
  ): CatalogItemEntity? {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ? AND itemId = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        // Only one row is read, with if instead of while. If step() finds no row, the result stays
        // null.
        val _result: CatalogItemEntity?
        if (_stmt.step()) {
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
          val _tmpRating: String?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(_columnIndexOfRating)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _result = CatalogItemEntity(_tmpPlaylistKey,_tmpSection,_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpStreamUrl,_tmpContainerExtension,_tmpRating,_tmpYear,_tmpGenre,_tmpDuration,_tmpSortOrder,_tmpUpdatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built before a connection is taken because its length depends on how many ids were
   * passed. A separate statement text is produced for each list size.
   */
  public override suspend fun getItemsByIds(
    playlistKey: String,
    section: String,
    itemIds: List<String>,
  ): List<CatalogItemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        |
        |        SELECT *
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ? AND itemId IN (""".trimMargin())
    val _inputSize: Int = itemIds.size
    // appendPlaceholders writes one ? per id, separated by commas. Three ids give "itemId IN
    // (?,?,?)". The number of ids plus two must stay within SQLite's limit on bound parameters.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // Results come back in sortOrder and title order, not in the order of itemIds. An id listed
    // twice still matches its row only once, and ids with no row are simply absent.
    _stringBuilder.append("        ORDER BY sortOrder ASC, title COLLATE NOCASE ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        // Binding of the ids starts at index 3, after playlistKey and section, and moves up by one
        // per id. The k-th id in the list lands at index k + 2.
        _argIndex = 3
        for (_item: String in itemIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          // The local is named _item_1 because the binding loop above already used the name _item.
          val _item_1: CatalogItemEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
          val _tmpRating: String?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(_columnIndexOfRating)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _item_1 = CatalogItemEntity(_tmpPlaylistKey,_tmpSection,_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpStreamUrl,_tmpContainerExtension,_tmpRating,_tmpYear,_tmpGenre,_tmpDuration,_tmpSortOrder,_tmpUpdatedAtMillis)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the itemId column. With no ORDER BY, the order of the ids is whatever SQLite
   * produces and should not be relied on.
   */
  public override suspend fun getItemIdsBySection(playlistKey: String, section: String): List<String> {
    val _sql: String = """
        |
        |        SELECT itemId
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The only selected column sits at position 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the live rows for a whole section, re-emitting after each write to catalog_items. A
   * section with no rows yields 0.
   */
  public override fun observeActualItemCountBySection(playlistKey: String, section: String): Flow<Int> {
    val _sql: String = """
        |
        |        SELECT COUNT(*)
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ?
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("catalog_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of the section count. Unlike the stored totalCount, this figure reflects the
   * rows present at the moment it runs.
   */
  public override suspend fun getActualItemCountBySection(playlistKey: String, section: String): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*)
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Section-wide offset paging with the same ordering as getItemsBySection. Page n of size s
   * corresponds to limit s and offset n × s.
   */
  public override suspend fun getItemsBySectionPage(
    playlistKey: String,
    section: String,
    limit: Int,
    offset: Int,
  ): List<CatalogItemEntity> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ?
        |        ORDER BY sortOrder ASC, title COLLATE NOCASE ASC
        |        LIMIT ? OFFSET ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        // Index 3 is the limit and index 4 the offset, because this query has one fewer filter
        // than the category version.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
          val _tmpRating: String?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(_columnIndexOfRating)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _item = CatalogItemEntity(_tmpPlaylistKey,_tmpSection,_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpStreamUrl,_tmpContainerExtension,_tmpRating,_tmpYear,_tmpGenre,_tmpDuration,_tmpSortOrder,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads a five-column projection instead of whole items, which makes pages lighter for index
   * building. The columns are read by position, not by name.
   */
  public override suspend fun getMovieIndexRowsBySectionPage(
    playlistKey: String,
    section: String,
    limit: Int,
    offset: Int,
  ): List<CatalogMovieIndexRow> {
    // The order of the SELECT list fixes the positions read below: itemId 0, categoryId 1, title
    // 2, imageUrl 3, containerExtension 4. Reordering the list requires changing those numbers.
    val _sql: String = """
        |
        |        SELECT itemId, categoryId, title, imageUrl, containerExtension
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ?
        |        ORDER BY sortOrder ASC, title COLLATE NOCASE ASC
        |        LIMIT ? OFFSET ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, offset.toLong())
        val _result: MutableList<CatalogMovieIndexRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogMovieIndexRow
          val _tmpItemId: String
          // Positional reads depend only on the SELECT list, so getColumnIndexOrThrow is not
          // needed here.
          _tmpItemId = _stmt.getText(0)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
          val _tmpImageUrl: String?
          if (_stmt.isNull(3)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(3)
          }
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(4)
          // CatalogMovieIndexRow takes its five values in the same order as the SELECT list.
          _item = CatalogMovieIndexRow(_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpContainerExtension)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging: it returns up to limit rows whose itemId sorts after afterItemId. Passing the
   * last itemId of the previous batch as the next afterItemId walks the section with no gaps or
   * repeats, even while rows elsewhere change.
   */
  public override suspend fun getMovieIndexRowsBySectionAfterItemId(
    playlistKey: String,
    section: String,
    afterItemId: String,
    limit: Int,
  ): List<CatalogMovieIndexRow> {
    // itemId is text, so > and ORDER BY compare it as strings under the default binary collation.
    // "10" sorts before "9", and after "10" the next row is "100" if present; the walk follows
    // that string order, not numeric order.
    val _sql: String = """
        |
        |        SELECT itemId, categoryId, title, imageUrl, containerExtension
        |        FROM catalog_items
        |        WHERE playlistKey = ?
        |          AND section = ?
        |          AND itemId > ?
        |        ORDER BY itemId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        _stmt.bindText(_argIndex, afterItemId)
        _argIndex = 4
        // There is no offset here. The position comes only from the itemId bound at index 3.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<CatalogMovieIndexRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogMovieIndexRow
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(0)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
          val _tmpImageUrl: String?
          if (_stmt.isNull(3)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(3)
          }
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(4)
          _item = CatalogMovieIndexRow(_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpContainerExtension)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Series counterpart of getMovieIndexRowsBySectionPage, using offset paging in display order.
   */
  public override suspend fun getSeriesIndexRowsBySectionPage(
    playlistKey: String,
    section: String,
    limit: Int,
    offset: Int,
  ): List<CatalogSeriesIndexRow> {
    // Seven positional columns: rating, genre and duration at positions 4 to 6 replace the movie
    // projection's containerExtension.
    val _sql: String = """
        |
        |        SELECT itemId, categoryId, title, imageUrl, rating, genre, duration
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ?
        |        ORDER BY sortOrder ASC, title COLLATE NOCASE ASC
        |        LIMIT ? OFFSET ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, offset.toLong())
        val _result: MutableList<CatalogSeriesIndexRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogSeriesIndexRow
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(0)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
          val _tmpImageUrl: String?
          if (_stmt.isNull(3)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(3)
          }
          // rating, genre and duration are nullable and each is checked before reading, as
          // imageUrl is.
          val _tmpRating: String?
          if (_stmt.isNull(4)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(4)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(5)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(5)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(6)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(6)
          }
          // CatalogSeriesIndexRow takes its seven values in the SELECT order.
          _item = CatalogSeriesIndexRow(_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpRating,_tmpGenre,_tmpDuration)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset walk for series rows, with the same string ordering on itemId as the movie version.
   */
  public override suspend fun getSeriesIndexRowsBySectionAfterItemId(
    playlistKey: String,
    section: String,
    afterItemId: String,
    limit: Int,
  ): List<CatalogSeriesIndexRow> {
    val _sql: String = """
        |
        |        SELECT itemId, categoryId, title, imageUrl, rating, genre, duration
        |        FROM catalog_items
        |        WHERE playlistKey = ?
        |          AND section = ?
        |          AND itemId > ?
        |        ORDER BY itemId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        _stmt.bindText(_argIndex, afterItemId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<CatalogSeriesIndexRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogSeriesIndexRow
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(0)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
          val _tmpImageUrl: String?
          if (_stmt.isNull(3)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(3)
          }
          val _tmpRating: String?
          if (_stmt.isNull(4)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(4)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(5)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(5)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(6)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(6)
          }
          _item = CatalogSeriesIndexRow(_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpRating,_tmpGenre,_tmpDuration)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only itemId and title in keyset order, for callers that need the title of every row in a
   * section without loading whole items.
   */
  public override suspend fun getActorIndexSeedRowsBySectionAfterItemId(
    playlistKey: String,
    section: String,
    afterItemId: String,
    limit: Int,
  ): List<CatalogActorIndexSeedRow> {
    val _sql: String = """
        |
        |        SELECT itemId, title
        |        FROM catalog_items
        |        WHERE playlistKey = ?
        |          AND section = ?
        |          AND itemId > ?
        |        ORDER BY itemId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        _stmt.bindText(_argIndex, afterItemId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<CatalogActorIndexSeedRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogActorIndexSeedRow
          val _tmpItemId: String
          // Position 0 is itemId and position 1 is title, following the two-column SELECT.
          _tmpItemId = _stmt.getText(0)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(1)
          _item = CatalogActorIndexSeedRow(_tmpItemId,_tmpTitle)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches index rows for a chosen set of ids. The statement has no ORDER BY, so rows come back
   * in no guaranteed order; callers that need the input order must reorder the rows themselves.
   */
  public override suspend fun getMovieIndexRowsByIds(
    playlistKey: String,
    section: String,
    itemIds: List<String>,
  ): List<CatalogMovieIndexRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        |
        |        SELECT itemId, categoryId, title, imageUrl, containerExtension
        |        FROM catalog_items
        |        WHERE playlistKey = ?
        |          AND section = ?
        |          AND itemId IN (""".trimMargin())
    val _inputSize: Int = itemIds.size
    // Same placeholder expansion as getItemsByIds: n ids give n comma-separated ? marks inside IN
    // ( ).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        // Ids are bound from index 3 in list order. The loop's index must end at 3 + n, matching
        // the number of placeholders written above.
        for (_item: String in itemIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<CatalogMovieIndexRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CatalogMovieIndexRow
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(0)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
          val _tmpImageUrl: String?
          if (_stmt.isNull(3)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(3)
          }
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(4)
          _item_1 = CatalogMovieIndexRow(_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpContainerExtension)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Series projection for a set of ids. Like the movie version, its result order is unspecified.
   */
  public override suspend fun getSeriesIndexRowsByIds(
    playlistKey: String,
    section: String,
    itemIds: List<String>,
  ): List<CatalogSeriesIndexRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        |
        |        SELECT itemId, categoryId, title, imageUrl, rating, genre, duration
        |        FROM catalog_items
        |        WHERE playlistKey = ?
        |          AND section = ?
        |          AND itemId IN (""".trimMargin())
    val _inputSize: Int = itemIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        for (_item: String in itemIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<CatalogSeriesIndexRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CatalogSeriesIndexRow
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(0)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
          val _tmpImageUrl: String?
          if (_stmt.isNull(3)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(3)
          }
          val _tmpRating: String?
          if (_stmt.isNull(4)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(4)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(5)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(5)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(6)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(6)
          }
          _item_1 = CatalogSeriesIndexRow(_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpRating,_tmpGenre,_tmpDuration)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Case-insensitive substring search on titles within one section, capped at limit rows and
   * sorted in display order.
   */
  public override suspend fun searchItemsBySection(
    playlistKey: String,
    section: String,
    query: String,
    limit: Int,
  ): List<CatalogItemEntity> {
    // The query text is wrapped in % on both sides, so "man" matches "Batman" and "Manhattan".
    // With no ESCAPE clause, any % or _ typed into the query also acts as a wildcard. NOCASE folds
    // only ASCII letters.
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_items
        |        WHERE playlistKey = ?
        |          AND section = ?
        |          AND title LIKE '%' || ? || '%' COLLATE NOCASE
        |        ORDER BY sortOrder ASC, title COLLATE NOCASE ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        _argIndex = 3
        // The raw query is bound as one parameter, and the concatenation with % happens inside
        // SQLite.
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogItemEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
          val _tmpRating: String?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getText(_columnIndexOfRating)
          }
          val _tmpYear: String?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getText(_columnIndexOfYear)
          }
          val _tmpGenre: String?
          if (_stmt.isNull(_columnIndexOfGenre)) {
            _tmpGenre = null
          } else {
            _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _item = CatalogItemEntity(_tmpPlaylistKey,_tmpSection,_tmpItemId,_tmpCategoryId,_tmpTitle,_tmpImageUrl,_tmpStreamUrl,_tmpContainerExtension,_tmpRating,_tmpYear,_tmpGenre,_tmpDuration,_tmpSortOrder,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every stored section count for a playlist, one row per section, after any write to
   * catalog_section_counts. No order is specified.
   */
  public override fun observeSectionCounts(playlistKey: String): Flow<List<CatalogSectionCountEntity>> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_section_counts
        |        WHERE playlistKey = ?
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("catalog_section_counts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfTotalCount: Int = getColumnIndexOrThrow(_stmt, "totalCount")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: MutableList<CatalogSectionCountEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogSectionCountEntity
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpTotalCount: Int
          _tmpTotalCount = _stmt.getLong(_columnIndexOfTotalCount).toInt()
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _item = CatalogSectionCountEntity(_tmpPlaylistKey,_tmpSection,_tmpTotalCount,_tmpUpdatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The subquery returns the stored total, or NULL when no row exists; COALESCE turns that NULL
   * into 0. A section never counted therefore emits 0 rather than no value.
   */
  public override fun observeSectionTotal(playlistKey: String, section: String): Flow<Int> {
    val _sql: String = """
        |
        |        SELECT COALESCE((
        |            SELECT totalCount 
        |            FROM catalog_section_counts 
        |            WHERE playlistKey = ? AND section = ? 
        |            LIMIT 1
        |        ), 0)
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("catalog_section_counts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _result: Int
        // Because COALESCE always yields a single row, this step always finds one.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the stored total with the same missing-row-to-0 rule as observeSectionTotal.
   */
  public override suspend fun getSectionTotal(playlistKey: String, section: String): Int {
    val _sql: String = """
        |
        |        SELECT COALESCE((
        |            SELECT totalCount 
        |            FROM catalog_section_counts 
        |            WHERE playlistKey = ? AND section = ? 
        |            LIMIT 1
        |        ), 0)
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the updatedAtMillis of the section's count row, or 0 when the row is missing. A
   * changed value means the section's count row was rewritten since the last read.
   */
  public override suspend fun getSectionContentRevision(playlistKey: String, section: String): Long {
    val _sql: String = """
        |
        |        SELECT COALESCE((
        |            SELECT updatedAtMillis
        |            FROM catalog_section_counts
        |            WHERE playlistKey = ? AND section = ?
        |            LIMIT 1
        |        ), 0)
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _result: Long
        if (_stmt.step()) {
          // The timestamp is kept as a Long with no narrowing, unlike the count queries.
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the itemCount stored on each category row, not a live count. It returns one entry per
   * category in the section, in unspecified order.
   */
  public override suspend fun getCategoryCounts(playlistKey: String, section: String): List<CatalogCategoryCount> {
    val _sql: String = """
        |
        |        SELECT categoryId, itemCount
        |        FROM catalog_categories
        |        WHERE playlistKey = ? AND section = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _result: MutableList<CatalogCategoryCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogCategoryCount
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(0)
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(1).toInt()
          _item = CatalogCategoryCount(_tmpCategoryId,_tmpItemCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live per-category counts from catalog_items. A category with zero items has no rows to group,
   * so it is missing from the result instead of appearing with 0.
   */
  public override suspend fun getActualCategoryCountsBySection(playlistKey: String, section: String): List<CatalogCategoryCount> {
    val _sql: String = """
        |
        |        SELECT categoryId, COUNT(*) AS itemCount
        |        FROM catalog_items
        |        WHERE playlistKey = ? AND section = ?
        |        GROUP BY categoryId
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _result: MutableList<CatalogCategoryCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: CatalogCategoryCount
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(0)
          val _tmpItemCount: Int
          // The aliased COUNT at position 1 is narrowed to Int.
          _tmpItemCount = _stmt.getLong(1).toInt()
          _item = CatalogCategoryCount(_tmpCategoryId,_tmpItemCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the detail for one stream, or null when none is stored. It emits again after any write
   * to catalog_movie_details.
   */
  public override fun observeMovieDetail(playlistKey: String, streamId: Int): Flow<CatalogMovieDetailEntity?> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_movie_details
        |        WHERE playlistKey = ? AND streamId = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("catalog_movie_details")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        // streamId is bound as an integer, matching how the detail adapter writes it.
        _stmt.bindLong(_argIndex, streamId.toLong())
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfMovieImage: Int = getColumnIndexOrThrow(_stmt, "movieImage")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfPlot: Int = getColumnIndexOrThrow(_stmt, "plot")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfCast: Int = getColumnIndexOrThrow(_stmt, "cast")
        val _columnIndexOfDirector: Int = getColumnIndexOrThrow(_stmt, "director")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfYoutubeTrailer: Int = getColumnIndexOrThrow(_stmt, "youtubeTrailer")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfContainerExtension: Int = getColumnIndexOrThrow(_stmt, "containerExtension")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: CatalogMovieDetailEntity?
        if (_stmt.step()) {
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpStreamId: Int
          // The stored integer is narrowed back to the entity's Int.
          _tmpStreamId = _stmt.getLong(_columnIndexOfStreamId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTmdbId: String
          _tmpTmdbId = _stmt.getText(_columnIndexOfTmdbId)
          val _tmpMovieImage: String
          _tmpMovieImage = _stmt.getText(_columnIndexOfMovieImage)
          val _tmpBackdropPath: String
          _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          val _tmpPlot: String
          _tmpPlot = _stmt.getText(_columnIndexOfPlot)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpCast: String
          _tmpCast = _stmt.getText(_columnIndexOfCast)
          val _tmpDirector: String
          _tmpDirector = _stmt.getText(_columnIndexOfDirector)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDuration: String
          _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          val _tmpYoutubeTrailer: String
          _tmpYoutubeTrailer = _stmt.getText(_columnIndexOfYoutubeTrailer)
          val _tmpRating: String
          // Every detail column is read with getText without a null check, in line with the
          // non-null binds in the detail adapter.
          _tmpRating = _stmt.getText(_columnIndexOfRating)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpContainerExtension: String
          _tmpContainerExtension = _stmt.getText(_columnIndexOfContainerExtension)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _result = CatalogMovieDetailEntity(_tmpPlaylistKey,_tmpStreamId,_tmpName,_tmpTmdbId,_tmpMovieImage,_tmpBackdropPath,_tmpPlot,_tmpDescription,_tmpOverview,_tmpGenre,_tmpCast,_tmpDirector,_tmpReleaseDate,_tmpDuration,_tmpYoutubeTrailer,_tmpRating,_tmpCountry,_tmpContainerExtension,_tmpUpdatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the sync state for one playlist section, or null before any state has been written, and
   * again after each write to catalog_sync_state.
   */
  public override fun observeSyncState(playlistKey: String, section: String): Flow<CatalogSyncStateEntity?> {
    val _sql: String = """
        |
        |        SELECT *
        |        FROM catalog_sync_state
        |        WHERE playlistKey = ? AND section = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("catalog_sync_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, playlistKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, section)
        val _columnIndexOfPlaylistKey: Int = getColumnIndexOrThrow(_stmt, "playlistKey")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastStartedAtMillis")
        val _columnIndexOfLastFinishedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastFinishedAtMillis")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: CatalogSyncStateEntity?
        if (_stmt.step()) {
          val _tmpPlaylistKey: String
          _tmpPlaylistKey = _stmt.getText(_columnIndexOfPlaylistKey)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastStartedAtMillis: Long
          _tmpLastStartedAtMillis = _stmt.getLong(_columnIndexOfLastStartedAtMillis)
          val _tmpLastFinishedAtMillis: Long
          _tmpLastFinishedAtMillis = _stmt.getLong(_columnIndexOfLastFinishedAtMillis)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          _result = CatalogSyncStateEntity(_tmpPlaylistKey,_tmpSection,_tmpStatus,_tmpLastStartedAtMillis,_tmpLastFinishedAtMillis,_tmpErrorMessage)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets one category's stored count and timestamp and returns how many rows changed. It returns 0
   * when no category matches the three keys and 1 when one does, which lets a caller tell a
   * missing category from an update.
   */
  public override suspend fun updateCategoryCount(
    playlistKey: String,
    section: String,
    categoryId: String,
    itemCount: Int,
    updatedAtMillis: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE catalog_categories
        |        SET itemCount = ?, updatedAtMillis = ?
        |        WHERE playlistKey = ? AND section = ? AND categoryId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The SET values take indexes 1 and 2 because they appear before the WHERE keys in the SQL
      // text.
      _stmt.bindLong(_argIndex, itemCount.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAtMillis)
      _argIndex = 3
      _stmt.bindText(_argIndex, playlistKey)
      _argIndex = 4
      _stmt.bindText(_argIndex, section)
      _argIndex = 5
      _stmt.bindText(_argIndex, categoryId)
      // For an UPDATE, a single step runs the whole statement.
      _stmt.step()
      // getTotalChangedRows reads SQLite's change count for the most recent statement on this
      // connection. It is read right after step, inside the same transaction block, before any
      // other write can change it.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one category's items in its own write transaction. Nothing is returned, so the number
   * of rows removed is not reported.
   */
  public override suspend fun deleteItemsForCategory(
    playlistKey: String,
    section: String,
    categoryId: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM catalog_items
        |        WHERE playlistKey = ? AND section = ? AND categoryId = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, section)
      _argIndex = 3
      _stmt.bindText(_argIndex, categoryId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every item in a section in one statement. Flows watching catalog_items re-emit once
   * the transaction commits.
   */
  public override suspend fun deleteItemsForSection(playlistKey: String, section: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM catalog_items
        |        WHERE playlistKey = ? AND section = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, section)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unlike the read-by-ids methods, here the SQL is built inside the transaction block. The method
   * returns the number of rows actually deleted, so ids with no row do not add to the count.
   */
  public override suspend fun deleteItemsByIds(
    playlistKey: String,
    section: String,
    itemIds: List<String>,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        |
        |        DELETE FROM catalog_items
        |        WHERE playlistKey = ?
        |          AND section = ?
        |          AND itemId IN (""".trimMargin())
    val _inputSize: Int = itemIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, section)
      _argIndex = 3
      for (_item: String in itemIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // One step runs the whole DELETE, however many ids the IN list holds.
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every category row in a section. Items are left untouched unless deleteItemsForSection
   * is also called.
   */
  public override suspend fun deleteCategoriesForSection(playlistKey: String, section: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM catalog_categories
        |        WHERE playlistKey = ? AND section = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, section)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes items across every section of a playlist. Called alone it commits separately; inside
   * deletePlaylist's transaction it becomes part of that larger change.
   */
  public override suspend fun deleteItemsForPlaylist(playlistKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM catalog_items
        |        WHERE playlistKey = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every category row of the playlist, in all sections.
   */
  public override suspend fun deleteCategoriesForPlaylist(playlistKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM catalog_categories
        |        WHERE playlistKey = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every movie detail stored under the playlist, whatever its streamId.
   */
  public override suspend fun deleteMovieDetailsForPlaylist(playlistKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM catalog_movie_details
        |        WHERE playlistKey = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Once these rows are gone, getSectionTotal and observeSectionTotal return 0 for every section
   * of the playlist through their COALESCE.
   */
  public override suspend fun deleteSectionCountsForPlaylist(playlistKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM catalog_section_counts
        |        WHERE playlistKey = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Once these rows are gone, observeSyncState emits null for every section of the playlist.
   */
  public override suspend fun deleteSyncStateForPlaylist(playlistKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM catalog_sync_state
        |        WHERE playlistKey = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, playlistKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Declares that this DAO needs no type converters. Every column maps straight to a String, Int
   * or Long, so the list stays empty.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
