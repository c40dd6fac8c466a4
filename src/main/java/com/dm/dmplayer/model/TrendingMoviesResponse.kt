/*
 * One page of movie results, with total_pages and total_results mapped to camelCase counts.
 */
package com.dm.dmplayer.model

import com.google.gson.annotations.SerializedName

data class TrendingMoviesResponse(
    val page: Int,
    val results: List<MovieItem>,
    @SerializedName("total_pages") val totalPages: Int,
    @SerializedName("total_results") val totalResults: Int
)
