package com.dm.dmplayer.model

/**
 * Response holding release entries grouped by country.
 * results: The list of release entries for each country.
 */
data class ReleaseDatesResponse(
    val id: Long,
    val results: List<CountryReleases>
)
