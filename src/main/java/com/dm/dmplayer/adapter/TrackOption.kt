package com.dm.dmplayer.adapter

/**
 * Data class representing a track option for audio or subtitle selection
 */
data class TrackOption(
    val id: String,
    val name: String,
    val description: String = "",
    val isSelected: Boolean = false
)
