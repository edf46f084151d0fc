/*
 * Writes the detail record of one movie into catalog_movie_details with INSERT OR REPLACE, so
 * saving details again for the same key replaces the earlier row. Its nineteen values are bound in
 * column-list order. Unlike the item adapter, every text field goes through bindText with no null
 * branch, so each must be a non-null String on the entity.
 */
package com.miberix.miberix

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CatalogMovieDetailInsertAdapter : EntityInsertAdapter<CatalogMovieDetailEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_movie_details` (`playlistKey`,`streamId`,`name`,`tmdbId`,`movieImage`,`backdropPath`,`plot`,`description`,`overview`,`genre`,`cast`,`director`,`releaseDate`,`duration`,`youtubeTrailer`,`rating`,`country`,`containerExtension`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CatalogMovieDetailEntity) {
        statement.bindText(1, entity.playlistKey)
        // streamId is widened with toLong; apart from updatedAtMillis, it is the only column bound
        // as an integer.
        statement.bindLong(2, entity.streamId.toLong())
        statement.bindText(3, entity.name)
        // tmdbId is kept as text rather than as a number.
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
