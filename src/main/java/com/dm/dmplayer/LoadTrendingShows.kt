package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

/**
 * Pairs with loadTrendingMovies; only the getter and enum type differ.
 */
internal suspend fun HomeFragment.loadTrendingShows(): List<Movie> =
    contentManager.getTVShowsByCategory(ContentManager.TvShowCategory.TRENDING)
