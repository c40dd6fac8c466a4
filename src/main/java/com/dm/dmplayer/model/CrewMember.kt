/*
 * Holds one crew member with a job and department; Gson fills profilePath from profile_path, which
 * may be null.
 */
package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CrewMember(
    val id: Long,
    val name: String,
    val job: String,
    val department: String,
    @SerializedName("profile_path") val profilePath: String?
) : Serializable
