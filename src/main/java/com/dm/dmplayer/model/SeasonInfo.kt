/*
 * Serializable season record parsed from snake_case JSON keys, with posterUrl derived from
 * posterPath on each read.
 */
package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SeasonInfo(
    val id: Long,
    @SerializedName("air_date") val airDate: String?,
    @SerializedName("episode_count") val episodeCount: Int,
    val name: String,
    val overview: String?,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("season_number") val seasonNumber: Int
) : Serializable {
    /**
     * Null when posterPath is null; a path such as /abc.jpg becomes a w500-size image URL.
     */
    val posterUrl: String?
        get() = posterPath?.let { "https://image.tmdb.org/t/p/w500$it" }
}
