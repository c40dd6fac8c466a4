/*
 * TV version of loadSciFiMovies, uses getTVShowsByCategory but still yields Movie items.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

internal suspend fun HomeFragment.loadSciFiShows(): List<Movie> =
    contentManager.getTVShowsByCategory(ContentManager.TvShowCategory.SCIFI)
