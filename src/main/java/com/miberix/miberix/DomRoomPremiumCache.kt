/*
 * Maps Xtream API models to Room catalog rows and back, and derives the per-playlist key that
 * scopes those rows and other stored state. On the way in, blank or null ids, names and extensions
 * are replaced with fixed fallbacks, so stored rows always carry a category id and a title. On the
 * way out, text item ids are parsed back to integers, and 0 is used when that fails. Movie details
 * are flattened by joining the backdrop list into one string, which is split again on read. A
 * schema migration removes the version 1 catalog indices.
 */
package com.miberix.miberix

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Drops the catalog indices created by schema version 1.
internal val DOM_MIGRATION_1_2 = object : Migration(1, 2) {
    // IF EXISTS lets the step finish even when some of these indices were never created in a given
    // database.
    override fun migrate(db: SupportSQLiteDatabase) {
        listOf(
            "index_catalog_categories_playlistKey_section",
            "index_catalog_items_playlistKey_section",
            "index_catalog_items_playlistKey_section_categoryId",
            "index_catalog_movie_details_playlistKey",
            "index_catalog_movie_details_playlistKey_streamId",
            "index_catalog_section_counts_playlistKey",
            "index_catalog_sync_state_playlistKey",
        ).forEach { indexName ->
            db.execSQL("DROP INDEX IF EXISTS `$indexName`")
        }
    }
}

internal fun domCacheKey(playlist: Playlist): String {
    return listOf(playlist.type.trim().ifBlank { "playlist" }, playlist.server.trim().trimEnd('/'), playlist.username.trim())
        .joinToString("|")
        .lowercase()
        .replace(Regex("\\s+"), "_")
        .replace(Regex("[^a-z0-9_|.-]"), "")
        .ifBlank { "default_playlist" }
}

/**
 * Compares content fields only and leaves out sortOrder and updatedAtMillis, so two rows that
 * differ only in position or timestamp count as the same payload.
 */
internal fun CatalogItemEntity.hasSameCatalogPayload(other: CatalogItemEntity): Boolean {
    return playlistKey == other.playlistKey &&
        section == other.section &&
        itemId == other.itemId &&
        categoryId == other.categoryId &&
        title == other.title &&
        imageUrl == other.imageUrl &&
        streamUrl == other.streamUrl &&
        containerExtension == other.containerExtension &&
        rating == other.rating &&
        year == other.year &&
        genre == other.genre &&
        duration == other.duration
}

/**
 * Category id stored when the source gives none, so every row has a non-empty categoryId.
 */
private const val DOM_FALLBACK_CATEGORY_ID = "0"

/**
 * " 12 " becomes "12", while null, "" or "   " become "0".
 */
internal fun domSafeCategoryId(categoryId: String?): String = categoryId?.trim()?.takeIf { it.isNotEmpty() } ?: DOM_FALLBACK_CATEGORY_ID

/**
 * Trims the value and returns the fallback when it is null or blank.
 */
private fun domSafeRequiredText(value: String?, fallback: String): String = value?.trim()?.takeIf { it.isNotEmpty() } ?: fallback

/**
 * Trims the value and turns null into an empty string; blank text stays blank.
 */
private fun domSafeOptionalText(value: String?): String = value?.trim().orEmpty()

internal fun XtreamCategory.toCatalogCategoryEntity(
    playlistKey: String,
    section: String,
    sortOrder: Int,
    itemCount: Int,
    updatedAtMillis: Long,
): CatalogCategoryEntity {
    // The category name falls back to "Non classé". The caller supplies itemCount and sortOrder,
    // which are not derived here.
    return CatalogCategoryEntity(
        playlistKey = playlistKey,
        section = section,
        categoryId = domSafeCategoryId(category_id),
        categoryName = domSafeRequiredText(category_name, "Non classé"),
        itemCount = itemCount,
        sortOrder = sortOrder,
        updatedAtMillis = updatedAtMillis,
    )
}

internal fun XtreamMovie.toCatalogItemEntity(
    playlistKey: String,
    section: String,
    sortOrder: Int,
    updatedAtMillis: Long,
): CatalogItemEntity {
    // A nameless movie with stream_id 42 gets the title "Film 42". The extension defaults to
    // "mp4", a blank rating is stored as null, and the icon is kept untrimmed.
    return CatalogItemEntity(
        playlistKey = playlistKey,
        section = section,
        itemId = stream_id.toString(),
        categoryId = domSafeCategoryId(category_id),
        title = domSafeRequiredText(name, "Film ${stream_id}"),
        imageUrl = stream_icon,
        streamUrl = domSafeOptionalText(stream_url),
        containerExtension = domSafeOptionalText(container_extension).ifBlank { "mp4" },
        rating = domSafeOptionalText(rating).takeIf { it.isNotBlank() },
        sortOrder = sortOrder,
        updatedAtMillis = updatedAtMillis,
    )
}

internal fun XtreamChannel.toCatalogItemEntity(
    playlistKey: String,
    section: String,
    sortOrder: Int,
    updatedAtMillis: Long,
): CatalogItemEntity {
    // Channels always get the extension "ts". Rating, genre and duration are not passed, so the
    // entity defaults apply.
    return CatalogItemEntity(
        playlistKey = playlistKey,
        section = section,
        itemId = stream_id.toString(),
        categoryId = domSafeCategoryId(category_id),
        title = domSafeRequiredText(name, "Chaîne ${stream_id}"),
        imageUrl = stream_icon,
        streamUrl = domSafeOptionalText(stream_url),
        containerExtension = "ts",
        sortOrder = sortOrder,
        updatedAtMillis = updatedAtMillis,
    )
}

internal fun XtreamSeries.toCatalogItemEntity(
    playlistKey: String,
    section: String,
    sortOrder: Int,
    updatedAtMillis: Long,
): CatalogItemEntity {
    // Series rows have no direct stream, so streamUrl and containerExtension are empty. Rating,
    // genre and run time are copied without trimming.
    return CatalogItemEntity(
        playlistKey = playlistKey,
        section = section,
        itemId = series_id.toString(),
        categoryId = domSafeCategoryId(category_id),
        title = domSafeRequiredText(name, "Série ${series_id}"),
        imageUrl = cover,
        streamUrl = "",
        containerExtension = "",
        rating = rating,
        genre = genre,
        duration = episodeRunTime,
        sortOrder = sortOrder,
        updatedAtMillis = updatedAtMillis,
    )
}

internal fun XtreamRadio.toCatalogItemEntity(
    playlistKey: String,
    section: String,
    sortOrder: Int,
    updatedAtMillis: Long,
): CatalogItemEntity {
    return CatalogItemEntity(
        playlistKey = playlistKey,
        section = section,
        itemId = stream_id.toString(),
        categoryId = domSafeCategoryId(category_id),
        title = domSafeRequiredText(name, "Radio ${stream_id}"),
        imageUrl = stream_icon,
        streamUrl = domSafeOptionalText(stream_url).ifBlank { domSafeOptionalText(directSource) },
        containerExtension = domSafeOptionalText(containerExtension).ifBlank { "ts" },
        sortOrder = sortOrder,
        updatedAtMillis = updatedAtMillis,
    )
}

internal fun CatalogCategoryEntity.toXtreamCategory(): XtreamCategory {
    return XtreamCategory(
        category_id = categoryId,
        category_name = categoryName,
    )
}

/**
 * A non-numeric itemId becomes stream_id 0. The "mp4" default covers rows that were stored with an
 * empty extension.
 */
internal fun CatalogItemEntity.toXtreamMovie(): XtreamMovie {
    return XtreamMovie(
        stream_id = itemId.toIntOrNull() ?: 0,
        name = title,
        category_id = categoryId,
        stream_url = streamUrl,
        stream_icon = imageUrl,
        container_extension = containerExtension.ifBlank { "mp4" },
        rating = rating,
    )
}

/**
 * Index rows carry no stream URL or rating, so those stay at XtreamMovie defaults.
 */
internal fun CatalogMovieIndexRow.toXtreamMovie(): XtreamMovie {
    return XtreamMovie(
        stream_id = itemId.toIntOrNull() ?: 0,
        name = title,
        category_id = categoryId,
        stream_icon = imageUrl,
        container_extension = containerExtension.ifBlank { "mp4" },
    )
}

internal fun CatalogItemEntity.toXtreamSeries(): XtreamSeries {
    return XtreamSeries(
        name = title,
        series_id = itemId.toIntOrNull() ?: 0,
        cover = imageUrl,
        genre = genre,
        rating = rating,
        episodeRunTime = duration,
        category_id = categoryId,
    )
}

/**
 * Same field mapping as the CatalogItemEntity version, applied to the lighter index row.
 */
internal fun CatalogSeriesIndexRow.toXtreamSeries(): XtreamSeries {
    return XtreamSeries(
        name = title,
        series_id = itemId.toIntOrNull() ?: 0,
        cover = imageUrl,
        genre = genre,
        rating = rating,
        episodeRunTime = duration,
        category_id = categoryId,
    )
}

/**
 * The extension is copied as stored, with no default, unlike the movie mapping.
 */
internal fun CatalogItemEntity.toXtreamRadio(): XtreamRadio {
    return XtreamRadio(
        name = title,
        stream_id = itemId.toIntOrNull() ?: 0,
        stream_icon = imageUrl,
        category_id = categoryId,
        containerExtension = containerExtension,
        stream_url = streamUrl,
    )
}

/**
 * The container extension is not carried back for channels.
 */
internal fun CatalogItemEntity.toXtreamChannel(): XtreamChannel {
    return XtreamChannel(
        stream_id = itemId.toIntOrNull() ?: 0,
        name = title,
        category_id = categoryId,
        stream_url = streamUrl,
        stream_icon = imageUrl,
    )
}

internal fun MovieInfo.toCatalogMovieDetailEntity(
    playlistKey: String,
    streamId: Int,
    updatedAtMillis: Long,
): CatalogMovieDetailEntity {
    // Backdrop paths ["a.jpg", "b.jpg"] are stored as "a.jpg|b.jpg". toStableMovieInfo splits them
    // on the same separator.
    return CatalogMovieDetailEntity(
        playlistKey = playlistKey,
        streamId = streamId,
        name = name,
        tmdbId = tmdbId,
        movieImage = movieImage,
        backdropPath = backdropPath.joinToString("|"),
        plot = plot,
        description = description,
        overview = overview,
        genre = genre,
        cast = cast,
        director = director,
        releaseDate = releaseDate,
        duration = duration,
        youtubeTrailer = youtubeTrailer,
        rating = rating,
        country = country,
        containerExtension = containerExtension,
        updatedAtMillis = updatedAtMillis,
    )
}

/**
 * The stored detail read back as MovieInfo. The backdrop list was joined with "|" when saved;
 * the raw JSON duration fields are not stored, so they stay null.
 */
internal fun CatalogMovieDetailEntity.toStableMovieInfo(): MovieInfo {
    // An empty backdrop list is stored as "". Splitting that gives [""], which the blank filter
    // removes, so the list comes back empty.
    return MovieInfo(
        name = name,
        tmdbId = tmdbId,
        movieImage = movieImage,
        backdropPath = backdropPath.split("|").filter { it.isNotBlank() },
        plot = plot,
        description = description,
        overview = overview,
        genre = genre,
        cast = cast,
        director = director,
        releaseDate = releaseDate,
        duration = duration,
        youtubeTrailer = youtubeTrailer,
        rating = rating,
        country = country,
        containerExtension = containerExtension,
    )
}
