package com.dm.dmplayer.model

// A season of a TV show is the TMDB season entry SeasonInfo
typealias TvSeasonModel = SeasonInfo
