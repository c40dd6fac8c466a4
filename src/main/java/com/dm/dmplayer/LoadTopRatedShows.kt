/*
 * TV counterpart of loadTopRatedMovies, keyed by TvShowCategory, returning Movie items.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

internal suspend fun HomeFragment.loadTopRatedShows(): List<Movie> =
    contentManager.getTVShowsByCategory(ContentManager.TvShowCategory.TOP_RATED)
