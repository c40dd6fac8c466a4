package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

/**
 * Suspends and returns the finished list; call from a coroutine.
 */
internal suspend fun HomeFragment.loadPopularMovies(): List<Movie> =
    contentManager.getMoviesByCategory(ContentManager.MovieCategory.POPULAR)
