package com.dm.dmplayer.model

// Response model for genres
data class GenresResponse(val genres: List<Genre>)
