package com.dm.dmplayer.model

/**
 * A single release entry.
 * certification: The certification of the release.
 * type: The integer ID representing the release type.
 */
data class ReleaseDate(
    val certification: String,
    val type: Int
)
