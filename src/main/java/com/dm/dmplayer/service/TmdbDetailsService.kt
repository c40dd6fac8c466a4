/*
 * Fetches title details, credits, related titles and trailer links from a TMDB-backed service made
 * by NetworkModule, and turns the results into Movie objects. Each public method is a suspend
 * function that runs its request on Dispatchers.IO, so callers may call it from the main thread.
 * No method throws: an unsuccessful response, a null body or any Exception is logged and becomes
 * null, an empty list or, for credits, the unchanged input movie. loadMovieCredits needs a Movie
 * whose id is already set, such as one returned by getMovieDetails, and returns an enriched copy
 * of it.
 */
package com.dm.dmplayer.service

import android.content.Context
import android.util.Log

import com.dm.dmplayer.Movie
import com.dm.dmplayer.api.NetworkModule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TmdbDetailsService(private val context: Context) {
    private val TAG = "TmdbDetailsService"
    /**
     * Built once per instance and shared by every method below.
     */
    private val tmdbService = NetworkModule.createTmdbService()
    
    /**
     * Returns null on an HTTP error, a missing body, or any exception from the request or from
     * Movie.fromMovieDetails.
     */
    suspend fun getMovieDetails(movieId: Long): Movie? = withContext(Dispatchers.IO) {
        try {
            val response = tmdbService.getMovieDetails(movieId, "YOUR_TMDB_API_KEY")
            if (response.isSuccessful && response.body() != null) {
                val movieDetails = response.body()!!
                Log.d(TAG, "Fetched details for movie id $movieId: ${movieDetails.title}")
                
                val movie = Movie.fromMovieDetails(movieDetails)
                
                // Double-check that ID was properly set
                if (movie.id <= 0L && movieId > 0L) {
                    Log.w(TAG, "Movie ID was lost during conversion, restoring original ID: $movieId")
                    // For example, a request for 550 whose conversion gives id 0 returns a copy
                    // with id 550, so later id-based calls such as getSimilarMovies, which rejects
                    // ids at or below zero, still work; a non-positive requested id keeps whatever
                    // the conversion produced.
                    return@withContext movie.copy(id = movieId)
                }
                
                return@withContext movie
            } else {
                Log.e(TAG, "Error fetching movie details: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception fetching movie details", e)
            null
        }
    }
    
    /**
     * Always returns a Movie, so callers can assign the result without a null check.
     */
    suspend fun loadMovieCredits(movie: Movie): Movie = withContext(Dispatchers.IO) {
        try {
            val response = tmdbService.getMovieCredits(movie.id, "YOUR_TMDB_API_KEY")
            if (response.isSuccessful && response.body() != null) {
                val creditsResponse = response.body()!!
                // Takes the first five cast entries in response order; a shorter cast list gives
                // fewer names.
                val topCast = creditsResponse.cast.take(5).map { it.name }
                // Keeps every crew member whose job is Director, ignoring case, so two directors
                // give two names and none gives an empty list.
                val directors = creditsResponse.crew
                    .filter { it.job.equals("Director", ignoreCase = true) }
                    .map { it.name }
                    
                // The copy replaces only cast and directors; all other fields come from the input
                // movie.
                val enhancedMovie = movie.copy(
                    cast = topCast,
                    directors = directors
                )
                Log.d(TAG, "Loaded credits for ${movie.title}. Directors: ${directors.size}, Cast: ${topCast.size}")
                return@withContext enhancedMovie
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load movie credits", e)
        }
        // Reached after a failed response, a successful response with a null body, or a caught
        // exception.
        movie
    }
    
    /**
     * The id is checked before switching dispatchers, so an invalid id never starts a request.
     */
    suspend fun getSimilarMovies(movieId: Long, mediaType: String): List<Movie> {
        // Validate movie ID
        if (movieId <= 0L) {
            Log.e(TAG, "Invalid movie ID for similar movies request: $movieId")
            return emptyList()
        }
        
        return withContext(Dispatchers.IO) {
            try {
                // Only the exact lowercase "tv" selects the TV endpoint; any other value,
                // including "TV", uses the movie endpoint.
                val response = if (mediaType == "tv") {
                    tmdbService.getSimilarTvShows(movieId, "YOUR_TMDB_API_KEY")
                } else {
                    tmdbService.getSimilarMovies(movieId, "YOUR_TMDB_API_KEY")
                }

                if (response.isSuccessful && response.body() != null) {
                    val similarMovies = response.body()!!.results
                    Log.d(TAG, "Fetched ${similarMovies.size} similar titles for $movieId")
                    // Each result goes through Movie.fromTmdbMovie, and the response order is
                    // kept.
                    return@withContext similarMovies.map { Movie.fromTmdbMovie(it) }
                } else {
                    Log.e(TAG, "Error fetching similar movies: ${response.code()}")
                    return@withContext emptyList<Movie>()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception fetching similar movies", e)
                return@withContext emptyList<Movie>()
            }
        }
    }
    
    /**
     * Works like getSimilarMovies but calls the recommendation endpoints; the same id check,
     * mediaType rule and empty-list fallbacks apply.
     */
    suspend fun getRecommendations(movieId: Long, mediaType: String): List<Movie> {
        // Validate movie ID
        if (movieId <= 0L) {
            Log.e(TAG, "Invalid movie ID for recommendations request: $movieId")
            return emptyList()
        }
        
        return withContext(Dispatchers.IO) {
            try {
                val response = if (mediaType == "tv") {
                    tmdbService.getTvRecommendations(movieId, "YOUR_TMDB_API_KEY")
                } else {
                    tmdbService.getMovieRecommendations(movieId, "YOUR_TMDB_API_KEY")
                }

                if (response.isSuccessful && response.body() != null) {
                    val recommendations = response.body()!!.results
                    Log.d(TAG, "Fetched ${recommendations.size} recommendations for $movieId")
                    return@withContext recommendations.map { Movie.fromTmdbMovie(it) }
                } else {
                    Log.e(TAG, "Error fetching recommendations: ${response.code()}")
                    return@withContext emptyList<Movie>()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception fetching recommendations", e)
                return@withContext emptyList<Movie>()
            }
        }
    }
    
    /**
     * Returns the URL built by getYoutubeUrl for the chosen video, or null.
     */
    suspend fun getMovieTrailer(movieId: Long, mediaType: String): String? {
        // Validate movie ID
        if (movieId <= 0L) {
            Log.e(TAG, "Invalid movie ID for trailer request: $movieId")
            return null
        }
        
        return withContext(Dispatchers.IO) {
            try {
                val response = if (mediaType == "tv") {
                    tmdbService.getTvVideos(movieId, "YOUR_TMDB_API_KEY")
                } else {
                    tmdbService.getMovieVideos(movieId, "YOUR_TMDB_API_KEY")
                }

                if (response.isSuccessful && response.body() != null) {
                    val videos = response.body()!!.results
                    
                    // Find first official trailer from YouTube
                    val officialTrailer = videos.firstOrNull { 
                        it.type.equals("Trailer", ignoreCase = true) && 
                        it.site.equals("YouTube", ignoreCase = true) && 
                        it.isOfficial 
                    }
                    
                    // If no official trailer, get any trailer
                    val anyTrailer = officialTrailer ?: videos.firstOrNull {
                        it.type.equals("Trailer", ignoreCase = true) && 
                        it.site.equals("YouTube", ignoreCase = true)
                    }
                    
                    // Last resort: any YouTube video
                    val fallbackVideo = anyTrailer ?: videos.firstOrNull {
                        it.site.equals("YouTube", ignoreCase = true)
                    }
                    
                    // Example: videos [official YouTube Teaser, unofficial YouTube Trailer,
                    // official Vimeo Trailer] yield the unofficial YouTube Trailer from the second
                    // search. With only the Teaser, the third search picks it. With only the Vimeo
                    // entry, the result is null.
                    if (fallbackVideo != null) {
                        Log.d(TAG, "Found trailer: ${fallbackVideo.name}")
                        return@withContext fallbackVideo.getYoutubeUrl()
                    } else {
                        Log.d(TAG, "No suitable trailer found")
                        return@withContext null
                    }
                } else {
                    Log.e(TAG, "Error fetching videos: ${response.code()}")
                    return@withContext null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception fetching videos", e)
                return@withContext null
            }
        }
    }
}
