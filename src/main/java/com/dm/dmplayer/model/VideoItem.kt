package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VideoItem(
    val id: String,
    val key: String, // This is the YouTube video ID
    val name: String,
    val site: String, // "YouTube" or other video sites
    val size: Int,
    val type: String,
    val iso_639_1: String, // Language code 
    val iso_3166_1: String, // Country code
    @SerializedName("official")
    val isOfficial: Boolean,
    @SerializedName("published_at")
    val publishedAt: String
) : Serializable {
    
    // Helper method to get the full YouTube watch URL
    fun getYoutubeUrl(): String {
        return if (site.equals("YouTube", ignoreCase = true)) {
            "https://www.youtube.com/watch?v=$key"
        } else {
            "" // Return empty string for non-YouTube videos
        }
    }
}
