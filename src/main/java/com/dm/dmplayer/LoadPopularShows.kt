/*
 * Suspends until contentManager's popular TV list arrives, typed as List<Movie>.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

internal suspend fun HomeFragment.loadPopularShows(): List<Movie> =
    contentManager.getTVShowsByCategory(ContentManager.TvShowCategory.POPULAR)
