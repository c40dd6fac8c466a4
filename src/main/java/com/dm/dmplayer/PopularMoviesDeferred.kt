package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

/**
 * Suspends and returns the finished list, not a Deferred; call from a coroutine.
 */
internal suspend fun HomeFragment.popularMoviesDeferred(): List<Movie> =
    contentManager.getMoviesByCategory(ContentManager.MovieCategory.POPULAR)
