/*
 * Loads horror movies from the fragment's contentManager and must be called from a coroutine.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

suspend fun loadHorrorMovies(fragment: HomeFragment): List<Movie> {
    return fragment.contentManager.getMoviesByCategory(ContentManager.MovieCategory.HORROR)
}
