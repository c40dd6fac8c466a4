/*
 * Gson-mapped playlist entry that accepts several JSON key spellings per field, so differently
 * named feeds fill the same properties; every field is nullable and defaults to null.
 */
package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName

/**
 * drmProtected lowercases the raw DRM flag and is true only for 1, true, y, yes or on, so "TRUE"
 * gives true while "0" or a missing value gives false.
 */
data class PlaylistItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName(value = "playlist_id", alternate = ["playlistId"]) val playlistId: String? = null,
    
    @SerializedName(value = "name", alternate = ["title"]) val name: String? = null,
    @SerializedName(value = "image_url", alternate = ["imageUrl", "poster", "logo"]) val imageUrl: String? = null,
    @SerializedName(value = "video_url", alternate = ["videoUrl", "stream_url", "streamUrl"]) val videoUrl: String? = null,
    @SerializedName(value = "drm_enabled", alternate = ["is_drm", "isDrm", "drmEnabled"]) private val drmEnabledRaw: String? = null,
    @SerializedName(value = "clearkey", alternate = ["clear_key", "clearKey", "drm_key"]) val clearKey: String? = null,
    @SerializedName(value = "user_agent", alternate = ["userAgent", "user-agent"]) val userAgent: String? = null
) {
    // Helper property to easily check if DRM is enabled
    val drmProtected: Boolean
        get() = drmEnabledRaw?.lowercase() in setOf("1", "true", "y", "yes", "on")
}
