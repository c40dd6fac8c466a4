/*
 * Holds one creator; profilePath may be null and comes from the JSON key profile_path.
 */
package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Creator(
    val id: Int,
    val name: String,
    @SerializedName("profile_path") val profilePath: String?
) : Serializable
