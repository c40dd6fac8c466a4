package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName

/**
 * One episode from TMDB's /tv/{id}/season/{n}; stillUrl is null when the episode has no still.
 */
data class TvEpisodeModel(
    val id: Long,
    val name: String,
    @SerializedName("episode_number") val episodeNumber: Int,
    @SerializedName("season_number") val seasonNumber: Int,
    val overview: String?,
    @SerializedName("still_path") val stillPath: String?,
    @SerializedName("vote_average") val voteAverage: Float?,
    @SerializedName("air_date") val airDate: String?,
    val runtime: Int?
) {
    val stillUrl: String?
        get() = stillPath?.let { "https://image.tmdb.org/t/p/w300$it" }
}
