/*
 * Loads action movies by asking the fragment's contentManager for that category.
 */
package com.dm.dmplayer

import com.dm.dmplayer.content.ContentManager

suspend fun loadActionMovies(fragment: HomeFragment): List<Movie> {
    return fragment.contentManager.getMoviesByCategory(ContentManager.MovieCategory.ACTION)
}
