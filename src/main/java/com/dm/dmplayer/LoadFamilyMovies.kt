/*
 * Loads family movies from the fragment's contentManager and must be called from a coroutine.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

suspend fun loadFamilyMovies(fragment: HomeFragment): List<Movie> {
    return fragment.contentManager.getMoviesByCategory(ContentManager.MovieCategory.FAMILY)
}
