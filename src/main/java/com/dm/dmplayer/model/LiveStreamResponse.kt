package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName

// Response model for live streams
data class LiveStreamResponse(
    val success: Boolean = true,
    val content: List<Any> = emptyList(),
    val playlists: List<PlaylistCategory>,
    @SerializedName("playlist_items")
    val playlistItems: List<PlaylistItem>
)
