package com.dm.dmplayer.model

data class CountryReleases(val iso31661: String, val releaseDates: List<ReleaseDate>)
