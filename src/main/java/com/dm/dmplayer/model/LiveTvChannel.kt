package com.dm.dmplayer.model

// TV channel model
data class LiveTvChannel(
        val id: String,
        val name: String,
        val category: String,
        val logoUrl: String,
        val streamUrl: String = "",
        val currentShow: String = "Live Content",
        val nextShow: String = "Coming Up Next"
)
