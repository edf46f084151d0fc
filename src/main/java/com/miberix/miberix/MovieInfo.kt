/*
 * Describes one movie's details as Gson reads them from JSON. Each property accepts alternate key
 * names, so differently spelled keys fill the same property; when one object holds several of
 * them, Gson keeps the last one it reads. Because every constructor parameter has a default,
 * Kotlin provides a no-argument constructor, so missing keys leave empty strings, an empty list or
 * null.
 */
package com.miberix.miberix

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Most fields are plain strings. runtime, episodeRunTime, durationSecs and actorsData stay raw
 * JsonElement values, so a number, string, array or object all parse without error and the caller
 * decides how to read them. Duration can therefore come from three places: a duration text, a
 * runtime or episode runtime element, or a seconds element. For example, "run_time": "1:45" lands
 * in duration, but "runtime": 105 lands in runtime.
 */
data class MovieInfo(
    @SerializedName(value = "name", alternate = ["title", "o_name", "original_title", "originalName"]) val name: String = "",
    @SerializedName(value = "tmdb_id", alternate = ["tmdb", "tmdbId"]) val tmdbId: String = "",
    @SerializedName(value = "movie_image", alternate = ["cover_big", "cover", "poster_path", "stream_icon", "image", "image_url"]) val movieImage: String = "",
    @SerializedName(value = "backdrop_path", alternate = ["backdrop", "backdrops", "background", "background_image"]) val backdropPath: List<String> = emptyList(),
    @SerializedName(value = "plot", alternate = ["storyline"]) val plot: String = "",
    @SerializedName(value = "description", alternate = ["desc"]) val description: String = "",
    @SerializedName(value = "overview", alternate = ["summary"]) val overview: String = "",
    @SerializedName(value = "genre", alternate = ["genres"]) val genre: String = "",
    @SerializedName(value = "cast", alternate = ["actors_names", "actor_names"]) val cast: String = "",
    @SerializedName(value = "director", alternate = ["directors", "director_name"]) val director: String = "",
    @SerializedName(value = "releasedate", alternate = ["release_date", "releaseDate", "premiere"]) val releaseDate: String = "",
    @SerializedName(value = "duration", alternate = ["duration_string", "run_time", "runtime_string"]) val duration: String = "",
    @SerializedName("runtime") val runtime: JsonElement? = null,
    @SerializedName(value = "episode_run_time", alternate = ["episodeRunTime"]) val episodeRunTime: JsonElement? = null,
    @SerializedName(value = "duration_secs", alternate = ["duration_seconds", "durationSecs"]) val durationSecs: JsonElement? = null,
    @SerializedName(value = "youtube_trailer", alternate = ["youtubeTrailer", "trailer", "trailer_url"]) val youtubeTrailer: String = "",
    @SerializedName(value = "rating", alternate = ["vote_average", "rating_10based"]) val rating: String = "",
    @SerializedName(value = "country", alternate = ["countries", "production_countries"]) val country: String = "",
    @SerializedName(value = "container_extension", alternate = ["format", "extension", "containerExtension"]) val containerExtension: String = "",
    @SerializedName(value = "actors", alternate = ["actor", "cast_info", "castInfo", "cast_data", "castData", "persons", "people", "credits"]) val actorsData: JsonElement? = null
)
