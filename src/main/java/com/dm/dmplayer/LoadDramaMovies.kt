/*
 * Loads drama movies through the fragment's contentManager using the DRAMA category.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

suspend fun loadDramaMovies(fragment: HomeFragment): List<Movie> {
    return fragment.contentManager.getMoviesByCategory(ContentManager.MovieCategory.DRAMA)
}
