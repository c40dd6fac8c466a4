package com.dm.dmplayer.model

// Response model for TMDB's /movie/{id}/credits
data class CreditsResponse(val cast: List<CastMember>, val crew: List<CrewMember>)
