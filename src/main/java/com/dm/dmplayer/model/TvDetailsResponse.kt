package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName

// Response model for TMDB's /tv/{id}
data class TvDetailsResponse(
    val id: Long,
    val name: String,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("first_air_date") val firstAirDate: String?,
    @SerializedName("number_of_seasons") val numberOfSeasons: Int,
    val seasons: List<SeasonInfo>?
)
