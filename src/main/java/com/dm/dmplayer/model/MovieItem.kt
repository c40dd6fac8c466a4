package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName

/**
 * One TMDB list or search result; movies carry title, TV shows carry name. Movie.fromTmdbMovie
 * reads these fields by name.
 */
data class MovieItem(
    val id: Long,
    val title: String?,
    val name: String?,
    val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("backdrop_path") val backdropPath: String?,
    @SerializedName("media_type") val mediaType: String?
)
