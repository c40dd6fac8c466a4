/*
 * Groups one country's release dates, read from snake_case JSON by Gson.
 */
package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName

data class CountryReleases(@SerializedName("iso_3166_1") val iso31661: String, @SerializedName("release_dates") val releaseDates: List<ReleaseDate>)
