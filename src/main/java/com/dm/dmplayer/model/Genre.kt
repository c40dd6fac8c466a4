package com.dm.dmplayer.model

// A TMDB genre as listed by /genre/movie/list and /genre/tv/list
data class Genre(val id: Int, val name: String)
