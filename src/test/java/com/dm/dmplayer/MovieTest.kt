/*
 * Checks how Movie's companion factories turn MovieItem objects and maps into Movie values, and
 * how its getters format release date, runtime and money, with no activity involved.
 */
package com.dm.dmplayer

import com.dm.dmplayer.model.MovieItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MovieTest {

    @Test
    fun tmdbResultsBecomeMovies_showsTakeTheirName_missingTypeMeansMovie() {
        // With null in the second slot, the title comes from "Starfall Station". The poster path
        // gets the w500 image base, and the empty string in the backdrop slot gives a null
        // background URL.
        val show = Movie.fromTmdbMovie(MovieItem(201, null, "Starfall Station", "A station.", "/p.jpg", "", "tv"))
        assertEquals(201L, show.id)
        assertEquals("Starfall Station", show.title)
        assertEquals("https://image.tmdb.org/t/p/w500/p.jpg", show.cardImageUrl)
        assertNull(show.backgroundImageUrl)
        assertEquals("tv", show.mediaType)

        // From a map, the Double id 101.0 becomes 101L and the backdrop gets the w1280 base. With
        // no media_type key the type defaults to movie.
        val fromMap = Movie.fromTmdbMovie(mapOf("id" to 101.0, "title" to "The Iron Horizon", "backdrop_path" to "/b.jpg"))
        assertEquals(101L, fromMap.id)
        assertEquals("https://image.tmdb.org/t/p/w1280/b.jpg", fromMap.backgroundImageUrl)
        assertEquals("movie", fromMap.mediaType)

        // An argument that is neither a MovieItem nor a map gives id -1.
        assertEquals(-1L, Movie.fromTmdbMovie("not a result").id)
    }

    @Test
    fun detailsAreMarkedLoaded_andDatesRuntimesAndMoneyAreFormatted() {
        // The details factory marks the Movie as metadataLoaded and defaults the type to movie.
        val details = Movie.fromMovieDetails(MovieItem(104, "The Quiet Orchard", null, "Sisters.", "/p.jpg", null, null))
        assertTrue(details.metadataLoaded)
        assertEquals("movie", details.mediaType)
        assertEquals("tv", Movie.fromTvDetails(mapOf("id" to 201, "name" to "Starfall Station")).mediaType)
        // fromTvDetails reads an Int id from a map, but a Movie argument gives id -1.
        assertEquals(-1L, Movie.fromTvDetails(details).id)

        val movie = Movie(1, "x", releaseDate = "2019-07-04", runtime = 135, budget = 150000000)
        assertEquals("July 4, 2019", movie.getFormattedReleaseDate())
        // 135 minutes is 2 hours and 15 minutes. At 45 minutes the hour part is left out entirely.
        assertEquals("2h 15m", movie.getFormattedRuntime())
        assertEquals("45m", movie.copy(runtime = 45).getFormattedRuntime())
        // The budget gets a dollar sign, thousands separators and two decimals; the revenue was
        // never set and prints N/A.
        assertEquals("$150,000,000.00", movie.getFormattedBudget())
        assertEquals("N/A", movie.getFormattedRevenue())
    }
}
