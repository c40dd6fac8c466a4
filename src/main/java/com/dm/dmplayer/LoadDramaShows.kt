/*
 * Loads drama TV shows from the fragment's contentManager, returned as Movie items.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

suspend fun loadDramaShows(fragment: HomeFragment): List<Movie> {
    return fragment.contentManager.getTVShowsByCategory(ContentManager.TvShowCategory.DRAMA)
}
