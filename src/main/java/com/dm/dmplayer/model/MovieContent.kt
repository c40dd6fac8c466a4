/*
 * Holds a title with an id; description and image default to empty, and mediaType to "movie".
 */
package com.dm.dmplayer.model

data class MovieContent(
        val id: Long,
        val title: String,
        val description: String = "",
        val cardImageUrl: String = "",
        val mediaType: String = "movie"
)
