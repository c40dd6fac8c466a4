/*
 * Returns TRENDING movies through getMoviesByCategory; must run inside a coroutine.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

internal suspend fun HomeFragment.loadTrendingMovies(): List<Movie> =
    contentManager.getMoviesByCategory(ContentManager.MovieCategory.TRENDING)
