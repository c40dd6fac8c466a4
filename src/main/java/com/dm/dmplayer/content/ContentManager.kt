/*
 * Fetches movie and TV listings from the TMDB service, turns them into the app's Movie model and
 * keeps some results in memory. Category lookups build a cache key, return a cached list unless a
 * refresh is forced, and otherwise call the endpoint picked for the category. Every response goes
 * through convertTmdbResponseToMovies, which drops items that fail to convert or fail validation.
 * Only the two category methods read or write contentCache, and clearCache empties it. Network
 * errors and unsuccessful responses are logged and turned into empty lists rather than thrown.
 */
package com.dm.dmplayer.content

import android.content.Context
import android.util.Log

import com.dm.dmplayer.Movie
import com.dm.dmplayer.api.NetworkModule
import com.dm.dmplayer.model.Genre
import com.dm.dmplayer.model.TrendingMoviesResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContentManager(private val context: Context) {
    private val TAG = "ContentManager"
    /**
     * Created once per ContentManager and shared by every fetch method below.
     */
    private val tmdbService = NetworkModule.createTmdbService()
    
    // Content type enum
    enum class ContentType {
        MOVIES,
        TV_SHOWS,
        LIVE_TV
    }

    // Content categories for movies
    enum class MovieCategory(val id: String, val displayName: String) {
        /**
         * The first three ids name TMDB list endpoints and the rest are genre ids; the when in
         * getMoviesByCategory repeats these genre numbers as literals instead of reading id, so
         * changing one here does not change the request.
         */
        TRENDING("trending", "Trending Now"),
        POPULAR("popular", "Popular Movies"),
        TOP_RATED("top_rated", "Top Rated"),
        ACTION("28", "Action"),
        COMEDY("35", "Comedy"),
        DRAMA("18", "Drama"),
        SCIFI("878", "Sci-Fi"),
        HORROR("27", "Horror"),
        FAMILY("10751", "Family")
    }

    // TV Show categories
    enum class TvShowCategory(val id: String, val displayName: String) {
        /**
         * TRENDING, POPULAR and TOP_RATED map to list endpoints, and every other id goes through
         * toInt() as a genre id, so each new non-list entry needs a numeric id.
         */
        TRENDING("trending", "Trending Shows"),
        POPULAR("popular", "Popular Shows"),
        TOP_RATED("top_rated", "Top Rated"),
        ACTION("10759", "Action & Adventure"),
        COMEDY("35", "Comedy"),
        DRAMA("18", "Drama"),
        SCIFI("10765", "Sci-Fi & Fantasy"),
        FAMILY("10751", "Family")
    }

    // In-memory cache for fetched content
    private val contentCache = mutableMapOf<String, List<Movie>>()
    
    /**
     * Get movies by category with in-memory caching
     */
    suspend fun getMoviesByCategory(
        category: MovieCategory,
        page: Int = 1,
        forceRefresh: Boolean = false
    ): List<Movie> = withContext(Dispatchers.IO) {
        // The key combines type prefix, category id and page, e.g. POPULAR page 2 gives
        // "movies_popular_2". The "movies_" prefix keeps it apart from the TV key for the same id,
        // since COMEDY uses 35 in both enums.
        val cacheKey = "movies_${category.id}_$page"
        
        // Return cached content if available (unless force refresh)
        contentCache[cacheKey]?.let {
            // With forceRefresh set, the cached list is skipped but left in place, so a failed
            // refresh returns an empty list while the old entry stays cached.
            if (!forceRefresh) {
                Log.d(TAG, "Returning cached content for $cacheKey")
                return@withContext it
            }
        }
        
        try {
            Log.d(TAG, "Fetching ${category.displayName} from network (page $page)")
            
            // The when is exhaustive over MovieCategory, so adding a new enum entry fails to
            // compile until it gets a branch here.
            val response = when (category) {
                MovieCategory.TRENDING -> tmdbService.getTrendingMovies(TMDB_API_KEY, page = page)
                MovieCategory.POPULAR -> tmdbService.getPopularMovies(TMDB_API_KEY, page = page)
                MovieCategory.TOP_RATED -> tmdbService.getTopRatedMovies(TMDB_API_KEY, page = page)
                MovieCategory.ACTION -> tmdbService.getMoviesByGenre(TMDB_API_KEY, genreId = 28, page = page)
                MovieCategory.COMEDY -> tmdbService.getMoviesByGenre(TMDB_API_KEY, genreId = 35, page = page)
                MovieCategory.DRAMA -> tmdbService.getMoviesByGenre(TMDB_API_KEY, genreId = 18, page = page)
                MovieCategory.SCIFI -> tmdbService.getMoviesByGenre(TMDB_API_KEY, genreId = 878, page = page)
                MovieCategory.HORROR -> tmdbService.getMoviesByGenre(TMDB_API_KEY, genreId = 27, page = page)
                MovieCategory.FAMILY -> tmdbService.getMoviesByGenre(TMDB_API_KEY, genreId = 10751, page = page)
            }
            
            if (response.isSuccessful && response.body() != null) {
                val movies = convertTmdbResponseToMovies(response.body()!!)
                // Only successful, non-empty-bodied responses are cached; errors are never cached,
                // so the next call retries the network.
                contentCache[cacheKey] = movies
                
                Log.d(TAG, "Successfully loaded ${movies.size} movies for ${category.displayName}")
                movies
            } else {
                Log.e(TAG, "API error for ${category.displayName}: ${response.code()} ${response.message()}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch movies for ${category.displayName}", e)
            emptyList()
        }
    }
    
    /**
     * Get TV shows by category with in-memory caching
     */
    suspend fun getTVShowsByCategory(
        category: TvShowCategory,
        page: Int = 1,
        forceRefresh: Boolean = false
    ): List<Movie> = withContext(Dispatchers.IO) {
        // Same scheme as the movie key, e.g. TvShowCategory.SCIFI page 1 gives "tv_10765_1".
        val cacheKey = "tv_${category.id}_$page"
        
        // Return cached content if available (unless force refresh)
        contentCache[cacheKey]?.let {
            if (!forceRefresh) {
                return@withContext it
            }
        }
        
        try {
            Log.d(TAG, "Fetching ${category.displayName} from network (page $page)")
            
            val response = when (category) {
                TvShowCategory.TRENDING -> tmdbService.getTrendingTVShows(TMDB_API_KEY, page = page)
                TvShowCategory.POPULAR -> tmdbService.getPopularTVShows(TMDB_API_KEY, page = page)
                // This branch can only see genre categories because the three list categories are
                // matched above, so toInt() does not meet a non-numeric id.
                TvShowCategory.TOP_RATED -> tmdbService.getTopRatedTVShows(TMDB_API_KEY, page = page)
                else -> tmdbService.getShowsByGenre(TMDB_API_KEY, category.id.toInt(), page = page)
            }
            
            if (response.isSuccessful && response.body() != null) {
                // Unlike the movie path, shows with a null or empty backgroundImageUrl are dropped
                // before caching, so the cached list and its logged size are post-filter.
                val shows = convertTmdbResponseToMovies(response.body()!!)
                // Filter out shows with empty background images
                val filteredShows = shows.filter { !it.backgroundImageUrl.isNullOrEmpty() }
                contentCache[cacheKey] = filteredShows
                
                Log.d(TAG, "Successfully loaded ${filteredShows.size} shows for ${category.displayName}")
                filteredShows
            } else {
                Log.e(TAG, "API error for ${category.displayName}: ${response.code()} ${response.message()}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch TV shows for ${category.displayName}", e)
            emptyList()
        }
    }
    
    /**
     * Convert TMDB response to our internal Movie model with null checks
     */
    private fun convertTmdbResponseToMovies(response: TrendingMoviesResponse): List<Movie> {
        return try {
            Log.d(TAG, "Converting response with ${response.results.size} items")
            // Each item converts inside its own try, so one bad item is dropped without losing the
            // rest. For example, 20 results with two having id 0 yield 18 movies. The outer try
            // only covers failures outside the per-item block, such as reading results.
            response.results.mapNotNull { item ->
                try {
                    val movie = Movie.fromTmdbMovie(item)
                    // Additional validation to ensure we have valid data
                    if (movie.id > 0 && !movie.title.isNullOrBlank()) {
                        movie
                    } else {
                        Log.w(TAG, "Skipping invalid movie item: id=${movie.id}, title=${movie.title}")
                        null
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error converting TMDB item to Movie", e)
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error converting TMDB response", e)
            emptyList()
        }
    }
    
    /**
     * Clear the in-memory cache
     */
    fun clearCache() {
        // Clears both movie and TV entries; the next category call for any page goes back to the
        // network.
        contentCache.clear()
        Log.d(TAG, "Content cache cleared")
    }

    
    /**
     * Get movie genres
     */
    suspend fun getMovieGenres(): List<Genre> = withContext(Dispatchers.IO) {
        // No caching here, so each call makes a new request.
        return@withContext try {
            val response = tmdbService.getMovieGenres(TMDB_API_KEY)
            if (response.isSuccessful && response.body() != null) {
                response.body()!!.genres
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching movie genres", e)
            emptyList()
        }
    }

    /**
     * Get movies for a specific genre from TMDB
     */
    suspend fun getMoviesForGenre(genreId: Int, page: Int = 1): List<Movie> = withContext(Dispatchers.IO) {
        return@withContext try {
            // Unlike getMoviesByGenre, this passes no certification or language options and skips
            // the image and certification filters, returning everything that survives conversion.
            val response = tmdbService.getMoviesByGenre(TMDB_API_KEY, genreId, page)
            if (response.isSuccessful && response.body() != null) {
                convertTmdbResponseToMovies(response.body()!!)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching movies for genre $genreId", e)
            emptyList()
        }
    }

    /**
     * Keeps only movies that have a US certification other than NC-17
     */
    private suspend fun filterMoviesByCertification(movies: List<Movie>): List<Movie> {
        // Makes one certification request per movie, one after another, so a page of 20 movies
        // costs 20 extra calls. A movie whose request fails, returns an error or has no US entry
        // is left out.
        val filteredMovies = mutableListOf<Movie>()
         for (movie in movies) {
            try {
                val response = tmdbService.getMovieCertifications(movie.id, TMDB_API_KEY)
                if (response.isSuccessful && response.body() != null) {
                    // Takes the first release-dates entry of the US result only; later US entries
                    // are not checked.
                    val usRelease = response.body()!!.results.find { it.iso31661 == "US" }
                    val certification = usRelease?.releaseDates?.firstOrNull()?.certification
                    // An empty certification counts as a failure, so uncertified US releases are
                    // excluded as well as NC-17.
                    if (!certification.isNullOrEmpty() && certification != "NC-17") {
                        filteredMovies.add(movie)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting certification for movie ${movie.id}", e)
            }
        }
        return filteredMovies

    }

    /**
     * Asks the service for US certification up to R and English original language, then narrows
     * the result further on the client.
     */
    suspend fun getMoviesByGenre(genreId: Int, page: Int = 1): List<Movie> = withContext(Dispatchers.IO) {
        try {
            val response = tmdbService.getMoviesByGenre(
                TMDB_API_KEY,
                genreId = genreId,
                page = page,
                certificationCountry = "US",
                certificationLte = "R",
                withOriginalLanguage = "en"
            )
            if (response.isSuccessful && response.body() != null) {
                val movies = convertTmdbResponseToMovies(response.body()!!)
                // A movie survives only if it has a non-empty backgroundImageUrl and its studio
                // field equals "en" ignoring case.
                val englishMovies = movies.filter {
                    it.backgroundImageUrl?.isNotEmpty() == true && it.studio.equals("en", ignoreCase = true)
                }
                // The certification check runs last so that only the already-filtered movies cost
                // a per-movie request.
                return@withContext  filterMoviesByCertification(englishMovies)
            } else {
                return@withContext emptyList()
            }
        }  catch (e: Exception) {
            Log.e(TAG, "Error fetching movies for genre $genreId", e)
            emptyList()
        }
    }

    /**
     * Get TV genres
     */
    suspend fun getTvGenres(): List<Genre> = withContext(Dispatchers.IO) {
        return@withContext try {
            val response = tmdbService.getTvGenres(TMDB_API_KEY)
            if (response.isSuccessful && response.body() != null) {
                response.body()!!.genres
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching TV genres", e)
            emptyList()
        }
    }

    /**
     * Get TV shows for a specific genre from TMDB
     */
    suspend fun getShowsForGenre(genreId: Int, page: Int = 1): List<Movie> = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d(TAG, "Fetching TV shows for genre $genreId page $page")
            // "en" and 100 are passed positionally after page, so they bind to whatever parameters
            // follow page in getShowsByGenre's signature.
            val response = tmdbService.getShowsByGenre(TMDB_API_KEY, genreId, page, "en", 100)
            if (response.isSuccessful && response.body() != null) {
                val shows = convertTmdbResponseToMovies(response.body()!!)
                Log.d(TAG, "Successfully loaded ${shows.size} shows for genre $genreId")
                shows
            } else {
                Log.e(TAG, "API error: ${response.code()} ${response.message()}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch TV shows for genre $genreId", e)
            emptyList()
        }
    }
    
    companion object {
        /**
         * 320 by 480 is a 2:3 width-to-height ratio.
         */
        const val POSTER_WIDTH = 320
        const val POSTER_HEIGHT = 480
        /**
         * Passed as the first argument to every tmdbService call in this class.
         */
        private const val TMDB_API_KEY = "YOUR_TMDB_API_KEY"
    }
}
