/*
 * Suspends until contentManager returns the SCIFI movie category for HomeFragment.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

internal suspend fun HomeFragment.loadSciFiMovies(): List<Movie> =
    contentManager.getMoviesByCategory(ContentManager.MovieCategory.SCIFI)
