/*
 * Gson-mapped playlist category; snake_case JSON keys map to camelCase properties, and every
 * field, order included, stays a String.
 */
package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName

data class PlaylistCategory(
    val id : String,
    @SerializedName("provider_id") val providerId : String,
    val name : String,
    val description : String,
    val order : String,
    @SerializedName("created_at") val createdAt : String,
    @SerializedName("updated_at") val updatedAt : String
)
