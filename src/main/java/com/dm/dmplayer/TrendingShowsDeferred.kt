package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

/**
 * Pairs with trendingMoviesDeferred; only the getter and enum type differ.
 */
internal suspend fun HomeFragment.trendingShowsDeferred(): List<Movie> =
    contentManager.getTVShowsByCategory(ContentManager.TvShowCategory.TRENDING)
