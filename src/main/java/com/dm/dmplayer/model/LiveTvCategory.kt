package com.dm.dmplayer.model

// Helper data class to represent a category with its channels
data class LiveTvCategory(
    val category: PlaylistCategory,
    val channels: List<PlaylistItem>
)
