/*
 * Converts TMDB search and detail results, given either as maps or as objects read by field
 * reflection, into a serializable Movie value, and formats its stored metadata for display. The
 * fromTmdbMovie factory builds lightweight entries with metadataLoaded false, while
 * fromMovieDetails and fromTvDetails mark results as fully loaded and fix the media type. Each
 * factory turns a missing id into -1 and a missing title into fixed placeholder text instead of
 * failing. The instance methods only read fields and build fresh formatters on each call, so they
 * share no state.
 */
package com.dm.dmplayer

import android.util.Log
import java.io.Serializable
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Serializable Movie class
 * Includes detailed metadata from TMDB
 */
data class Movie(
    val id: Long,
    val title: String,
    val description: String? = null,
    val backgroundImageUrl: String? = null,
    val cardImageUrl: String? = null,
    val videoUrl: String? = null,
    val studio: String? = null,
    val category: String? = null,
    val mediaType: String? = null, // "movie" or "tv"
    val productionYear: Int? = null,
    val duration: Int? = null,
    val cast: List<String> = emptyList(),
    val directors: List<String> = emptyList(),
    val tagline: String? = null,
    val rating: Float? = null,
    val trailerUrl: String? = null,
    val drmEnabled: Boolean = false,
    val clearKey: String? = null,
    
    // Additional TMDB metadata fields
    val releaseDate: String? = null,
    val runtime: Int? = null,
    val voteAverage: Float? = null,
    val voteCount: Int? = null,
    val genres: List<String> = emptyList(),
    val productionCompanies: List<String> = emptyList(),
    val budget: Long? = null,
    val revenue: Long? = null,
    
    // Flag to indicate full metadata has been loaded
    val metadataLoaded: Boolean = false
) : Serializable {

    /**
     * Factories take Any so a caller can pass either a decoded JSON map or a typed result object,
     * and the Map check always runs before reflection.
     */
    companion object {
        /**
         * Create Movie from TMDB result
         */
        fun fromTmdbMovie(tmdbMovie: Any): Movie {
            // Any Exception thrown during conversion is caught below and turned into a placeholder
            // movie with id -1, so an Exception never escapes to the caller.
            try {
                Log.d("Movie", "Converting TMDB movie of type: ${tmdbMovie.javaClass.name}")
                
                // Try to access as Map first
                if (tmdbMovie is Map<*, *>) {
                    // In the Map branch a non-numeric or absent id becomes -1, the title falls
                    // back to the TV-style "name" key before "Unknown", and overview defaults to
                    // an empty string rather than null.
                    return Movie(
                        id = (tmdbMovie["id"] as? Number)?.toLong() ?: -1L,
                        title = (tmdbMovie["title"] as? String) ?: (tmdbMovie["name"] as? String) ?: "Unknown",
                        description = (tmdbMovie["overview"] as? String) ?: "",
                        cardImageUrl = (tmdbMovie["poster_path"] as? String)?.let { 
                            // Empty path strings map to null instead of a bare prefix, while a
                            // path such as "/abc.jpg" is appended to the w500 image base.
                            if (it.isNotEmpty()) "https://image.tmdb.org/t/p/w500$it" else null 
                        },
                        backgroundImageUrl = (tmdbMovie["backdrop_path"] as? String)?.let { 
                            // Backdrops use the larger w1280 size, and media_type defaults to
                            // "movie" when it is absent or not a String.
                            if (it.isNotEmpty()) "https://image.tmdb.org/t/p/w1280$it" else null 
                        },
                        mediaType = (tmdbMovie["media_type"] as? String) ?: "movie",
                        metadataLoaded = false
                    )
                }
                
                // If not a Map, try reflection to access properties directly
                val id = getPropertySafely<Number>(tmdbMovie, "id")?.toLong() ?: -1L
                // Each lookup tries the next name only when the previous one is missing, null or
                // not a String, because getPropertySafely returns null in all those cases.
                val title = getPropertySafely<String>(tmdbMovie, "title") 
                    ?: getPropertySafely<String>(tmdbMovie, "name") 
                    ?: "Unknown"
                val overview = getPropertySafely<String>(tmdbMovie, "overview") ?: ""
                // Both camelCase and snake_case field names are tried, so objects mapped with
                // either naming style are read.
                val posterPath = getPropertySafely<String>(tmdbMovie, "posterPath")
                    ?: getPropertySafely<String>(tmdbMovie, "poster_path")
                val backdropPath = getPropertySafely<String>(tmdbMovie, "backdropPath") 
                    ?: getPropertySafely<String>(tmdbMovie, "backdrop_path")
                val mediaType = getPropertySafely<String>(tmdbMovie, "mediaType") 
                    ?: getPropertySafely<String>(tmdbMovie, "media_type") 
                    ?: "movie"
                
                // Uses the same empty-path filtering as the Map branch, so both branches build
                // URLs the same way.
                return Movie(
                    id = id,
                    title = title,
                    description = overview,
                    cardImageUrl = posterPath?.let { if (it.isNotEmpty()) "https://image.tmdb.org/t/p/w500$it" else null },
                    backgroundImageUrl = backdropPath?.let { if (it.isNotEmpty()) "https://image.tmdb.org/t/p/w1280$it" else null },
                    mediaType = mediaType,
                    metadataLoaded = false
                )
            } catch (e: Exception) {
                // Logs the failure with its stack trace before returning the placeholder.
                Log.e("Movie", "Error converting TMDB movie", e)
                return Movie(
                    id = -1L,
                    title = "Unknown Movie",
                    description = "Unable to load movie details",
                    metadataLoaded = false
                )
            }
        }

        /**
         * Read a declared field by name, or null if it is missing or not of type T
         */
        private inline fun <reified T> getPropertySafely(obj: Any, propertyName: String): T? {
            // getDeclaredField searches only the object's own runtime class, so a field inherited
            // from a superclass comes back as null, and a missing field throws
            // NoSuchFieldException, which is caught below.
            return try {
                val field = obj.javaClass.getDeclaredField(propertyName)
                // Without this, field.get throws IllegalAccessException for private fields.
                field.isAccessible = true
                // The reified safe cast returns null when the value has another type; a primitive
                // int id comes back boxed as Integer, which passes the Number cast.
                field.get(obj) as? T
            } catch (e: Exception) {
                null
            }
        }
        
        /**
         * Create Movie from TMDB details result
         */
        fun fromMovieDetails(details: Any): Movie {
            // Handle the case when details is a Map
            if (details is Map<*, *>) {
                // Details maps are read only through the "title" key, with no "name" fallback, and
                // the media type is set to "movie" below.
                val id = (details["id"] as? Number)?.toLong() ?: -1L
                val title = (details["title"] as? String) ?: "Unknown"
                val overview = (details["overview"] as? String) ?: ""
                // Unlike fromTmdbMovie, these paths are not checked for emptiness, so an empty
                // string still gets the image prefix and only null yields no URL.
                val posterPath = details["poster_path"] as? String
                val backdropPath = details["backdrop_path"] as? String
                
                Log.d("Movie", "Extracted ID from movie details: $id")
                
                // metadataLoaded is true here, which sets details-based results apart from the
                // list entries built by fromTmdbMovie.
                return Movie(
                    id = id,
                    title = title,
                    description = overview,
                    cardImageUrl = posterPath?.let { "https://image.tmdb.org/t/p/w500$it" },
                    backgroundImageUrl = backdropPath?.let { "https://image.tmdb.org/t/p/w1280$it" },
                    mediaType = "movie",
                    metadataLoaded = true
                )
            } else {
                // Try to use reflection to access properties
                try {
                    // Mirrors the Map branch; because getPropertySafely swallows its own
                    // exceptions, missing fields produce defaults rather than reaching the catch.
                    val id = getPropertySafely<Number>(details, "id")?.toLong() ?: -1L
                    val title = getPropertySafely<String>(details, "title") ?: "Unknown"
                    val overview = getPropertySafely<String>(details, "overview") ?: ""
                    val posterPath = getPropertySafely<String>(details, "posterPath") 
                        ?: getPropertySafely<String>(details, "poster_path")
                    val backdropPath = getPropertySafely<String>(details, "backdropPath") 
                        ?: getPropertySafely<String>(details, "backdrop_path")
                    
                    Log.d("Movie", "Extracted ID using reflection: $id")
                    
                    return Movie(
                        id = id,
                        title = title,
                        description = overview,
                        cardImageUrl = posterPath?.let { "https://image.tmdb.org/t/p/w500$it" },
                        backgroundImageUrl = backdropPath?.let { "https://image.tmdb.org/t/p/w1280$it" },
                        mediaType = "movie",
                        metadataLoaded = true
                    )
                } catch (e: Exception) {
                    Log.e("Movie", "Error extracting details via reflection", e)
                    // The placeholder keeps metadataLoaded true, so it is marked loaded even
                    // though no details were read.
                    return Movie(
                        id = -1L,
                        title = "Movie Details Unavailable",
                        metadataLoaded = true
                    )
                }
            }
        }
        
        /**
         * Create Movie from TMDB TV details result
         */
        fun fromTvDetails(details: Any): Movie {
            // Handle the case when details is a Map
            if (details is Map<*, *>) {
                // TV details take the title from "name", while id, overview and paths follow the
                // same defaults as movie details.
                val id = (details["id"] as? Number)?.toLong() ?: -1L
                val name = (details["name"] as? String) ?: "Unknown"
                val overview = (details["overview"] as? String) ?: ""
                val posterPath = details["poster_path"] as? String
                val backdropPath = details["backdrop_path"] as? String
                
                // mediaType is set to "tv" regardless of any media_type entry in the map.
                return Movie(
                    id = id,
                    title = name,
                    description = overview,
                    cardImageUrl = posterPath?.let { "https://image.tmdb.org/t/p/w500$it" },
                    backgroundImageUrl = backdropPath?.let { "https://image.tmdb.org/t/p/w1280$it" },
                    mediaType = "tv",
                    metadataLoaded = true
                )
            } else {
                // Fallback with minimal data
                return Movie(
                    id = -1L,
                    title = "TV Show Details Unavailable",
                    mediaType = "tv",
                    metadataLoaded = true
                )
            }
        }
    }
    
    /**
     * Check if the movie is DRM protected
     */
    fun isDrmProtected(): Boolean = drmEnabled || !clearKey.isNullOrEmpty()
    
    /**
     * Return formatted release date
     */
    fun getFormattedReleaseDate(): String? {
        // A null or empty date returns an empty string, not null, even though the return type is
        // nullable.
        if (releaseDate.isNullOrEmpty()) return ""
        
        try {
            // Fresh formatters on each call avoid sharing SimpleDateFormat, which is not
            // thread-safe, and Locale.US keeps English month names, so a yyyy-MM-dd value becomes
            // the full month name, an unpadded day and a four-digit year.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val outputFormat = SimpleDateFormat("MMMM d, yyyy", Locale.US)
            // parse reads from the start of the string and may ignore trailing text, while text
            // that does not match throws ParseException, caught below.
            val date = inputFormat.parse(releaseDate)
            return if (date != null) outputFormat.format(date) else ""
        } catch (e: Exception) {
            // On a parse failure the raw stored string is returned unchanged.
            return releaseDate
        }
    }
    
    /**
     * Return formatted runtime
     */
    fun getFormattedRuntime(): String {
        // Null, zero and negative runtimes return an empty string.
        if (runtime == null || runtime <= 0) return ""
        
        // Runtime is treated as minutes: 135 gives hours 2 and minutes 15, so "2h 15m"; 120 gives
        // "2h"; 45 gives "45m".
        val hours = runtime / 60
        val minutes = runtime % 60
        
        return when {
            hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
            hours > 0 -> "${hours}h"
            else -> "${minutes}m"
        }
    }
    
    /**
     * Return formatted budget
     */
    fun getFormattedBudget(): String {
        // A null budget yields "N/A", while zero is still formatted, as "$0.00".
        return budget?.let { formatCurrency(it) } ?: "N/A"
    }
    
    /**
     * Return formatted revenue
     */
    fun getFormattedRevenue(): String {
        // As with budget, null gives "N/A" and any other value goes through formatCurrency.
        return revenue?.let { formatCurrency(it) } ?: "N/A"
    }
    
    /**
     * Format currency values
     */
    private fun formatCurrency(amount: Long): String {
        // US currency formatting adds a dollar sign, digit grouping and two decimals, so 1500000
        // becomes "$1,500,000.00".
        val formatter = NumberFormat.getCurrencyInstance(Locale.US)
        return formatter.format(amount)
    }
}
