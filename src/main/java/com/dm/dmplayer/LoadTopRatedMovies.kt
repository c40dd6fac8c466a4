/*
 * Returns the TOP_RATED movie list from HomeFragment's contentManager once it completes.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

internal suspend fun HomeFragment.loadTopRatedMovies(): List<Movie> =
    contentManager.getMoviesByCategory(ContentManager.MovieCategory.TOP_RATED)
