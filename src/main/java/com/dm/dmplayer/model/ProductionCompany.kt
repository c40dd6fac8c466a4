/*
 * Serializable production company record whose logo_path JSON key maps to a nullable logoPath.
 */
package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProductionCompany(
    val id: Int,
    val name: String,

    @SerializedName("logo_path")
    val logoPath: String?
) : Serializable
