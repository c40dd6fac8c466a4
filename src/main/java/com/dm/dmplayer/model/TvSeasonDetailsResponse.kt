package com.dm.dmplayer.model

// Response model for TMDB's /tv/{id}/season/{n}
data class TvSeasonDetailsResponse(val episodes: List<TvEpisodeModel>?)
