package com.dm.dmplayer.model

// Response model for TMDB's video lists
data class VideosResponse(val results: List<VideoItem>)
