package com.dm.dmplayer.service

import android.content.Context
import android.util.Log

import com.dm.dmplayer.R
import com.dm.dmplayer.model.VideoSource
import com.dm.dmplayer.scraper.ScraperManager
import com.dm.dmplayer.scraper.ScraperSource
import com.dm.dmplayer.scraper.impl.LookMovieScraper
import com.dm.dmplayer.scraper.impl.VidSrcScraper
import com.dm.dmplayer.scraper.resolver.impl.DoodStreamResolver
import com.dm.dmplayer.scraper.resolver.impl.StreamSBResolver
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the preference-backed source list and the scraper setup; the first instance stores the
 * six defaults, and later ones keep the stored list.
 */
class VideoSourceManager(private val context: Context) {
    private val TAG = "VideoSourceManager"
    private val prefs = context.getSharedPreferences("video_sources_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    // Initialize scraper manager
    private val scraperManager = ScraperManager(context).apply {
        // Register our custom scrapers
        registerScraper(VidSrcScraper())
        registerScraper(LookMovieScraper())
        
        // Register link resolvers
        linkResolverManager.registerResolver(DoodStreamResolver())
        linkResolverManager.registerResolver(StreamSBResolver())
    }

    // Default sources with valid resource references
    private val defaultSources = listOf(
        VideoSource(
            id = "VIDFAST",
            name = "VidFast",
            description = "Stream movies and TV shows",
            logoResId = R.drawable.ic_vidfast,
            requiresEmbeddedPlayer = true,
            sourceType = VideoSource.SourceType.EMBEDDED_PLAYER
        ),
        VideoSource(
            id = "VIDSRC",
            name = "VidSrc.to",
            description = "Fast HD streaming",
            logoResId = R.drawable.ic_vidsrc,
            requiresEmbeddedPlayer = true,
            sourceType = VideoSource.SourceType.EMBEDDED_PLAYER
        ),
        VideoSource(
            id = "EMBEDSU",
            name = "Embed.su",
            description = "Premium streaming",
            logoResId = R.drawable.ic_embedsu,
            requiresEmbeddedPlayer = true,
            sourceType = VideoSource.SourceType.EMBEDDED_PLAYER
        ),
        VideoSource(
            id = "VIDLINK",
            name = "VidLink",
            description = "Fast loading streams",
            logoResId = R.drawable.ic_vidlink,
            requiresEmbeddedPlayer = true,
            sourceType = VideoSource.SourceType.EMBEDDED_PLAYER
        ),
        VideoSource(
            id = "VIDSRCDEV",
            name = "VidSrc.dev",
            description = "HD streams with subtitles",
            logoResId = R.drawable.ic_vidsrcdev,
            requiresEmbeddedPlayer = true,
            sourceType = VideoSource.SourceType.EMBEDDED_PLAYER
        ),
        VideoSource(
            id = "MOVIESAPI",
            name = "MoviesAPI",
            description = "Multiple source streams",
            logoResId = R.drawable.ic_moviesapi,
            requiresEmbeddedPlayer = true,
            sourceType = VideoSource.SourceType.EMBEDDED_PLAYER
        )
    )

    // Store the default sources on creation when no list is stored yet
    init {
        // A list saved by addSource or removeSource is kept for the next instance.
        if (!prefs.contains(KEY_SOURCES)) {
            Log.d(TAG, "EMERGENCY RESET: Forcing sources reset")
            forceResetSources()
        }
    }
    
    // Replace the saved sources with the default list
    private fun forceResetSources() {
        // The remove and the later put are two separate edits committed with apply(); they are
        // applied in call order, so the put wins and the key ends up holding the defaults.
        try {
            // Delete existing saved sources
            prefs.edit().remove(KEY_SOURCES).remove("sources_v2_updated").apply()
            
            // Validate default sources
            if (defaultSources.isEmpty()) {
                Log.e(TAG, "Default sources list is null or empty!")
                return
            }
            
            // Serialize sources to JSON
            val sourcesJson = gson.toJson(defaultSources)
            
            // Save directly to preferences
            prefs.edit().putString(KEY_SOURCES, sourcesJson).apply()
            Log.d(TAG, "Sources reset to defaults: ${defaultSources.size} sources")
            
            // Log each source for debugging
            defaultSources.forEach { 
                Log.d(TAG, "Default source: ${it.id} - ${it.name}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in forceResetSources", e)
        }
    }

    // Returns the sources saved in preferences, or the defaults when none are saved
    fun getAllSources(): List<VideoSource> {
        return try {
            val sources = prefs.getString(KEY_SOURCES, null)?.let { gson.fromJson(it, Array<VideoSource>::class.java)?.toList() } ?: defaultSources
            Log.d(TAG, "Returning saved sources: ${sources.size} sources")
            sources
        } catch (e: Exception) {
            Log.e(TAG, "Error getting sources", e)
            emptyList()  // Return empty list on error
        }
    }

    // Get sources appropriate for the media type
    fun getSourcesForMediaType(mediaType: String): List<VideoSource> {
        val allSources = getAllSources()
        // Any media type other than "movie" or "tv" gets the unfiltered list.
        return when (mediaType) {
            "movie" -> allSources.filter { it.supportsMovies }
            "tv" -> allSources.filter { it.supportsTV }
            else -> allSources
        }
    }

    // Add a source, or replace the one with the same ID
    fun addSource(source: VideoSource) {
        // Starts from the saved list, so each added source is kept.
        val currentSources = getAllSources().toMutableList()
        // Only the first entry with a matching ID is replaced, and it keeps its position; a new ID
        // goes at the end.
        val existingIndex = currentSources.indexOfFirst { it.id == source.id }

        if (existingIndex >= 0) {
            currentSources[existingIndex] = source
        } else {
            currentSources.add(source)
        }

        saveSourceList(currentSources)
    }

    // Remove a source by ID
    fun removeSource(sourceId: String) {
        val currentSources = getAllSources().toMutableList()
        // Removes every entry with that ID; an unknown ID leaves the list as it was, and that list
        // is still saved.
        currentSources.removeIf { it.id == sourceId }
        saveSourceList(currentSources)
    }

    // Reset to default sources
    fun resetToDefaults() {
        Log.d(TAG, "Resetting to default sources")
        saveSourceList(defaultSources)
    }

    // Save the source list to preferences
    private fun saveSourceList(sources: List<VideoSource>) {
        val sourcesJson = gson.toJson(sources)
        
        // Add validation to ensure we're not saving invalid data
        if (sourcesJson.isNullOrEmpty() || sourcesJson == "[]" || sourcesJson == "null") {
            // An empty list serialises to "[]" and is refused, so removing the last source leaves
            // the previously stored value in place.
            Log.e(TAG, "Error: Generated JSON is invalid, not saving: $sourcesJson")
            return
        }
        
        Log.d(TAG, "Saving ${sources.size} sources to preferences")
        prefs.edit().putString(KEY_SOURCES, sourcesJson).apply()
    }

    // Get the last used source ID
    fun getLastUsedSourceId(): String {
        // The fallback matches the ID of the first default source.
        return prefs.getString(KEY_LAST_SOURCE, "VIDFAST") ?: "VIDFAST" // Default to VIDFAST
    }

    // Save the last used source ID
    fun saveLastUsedSourceId(sourceId: String) {
        prefs.edit().putString(KEY_LAST_SOURCE, sourceId).apply()
    }

    // Check if auto-select is enabled
    fun isAutoSelectEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_SELECT, false)
    }

    // Set auto-select preference
    fun setAutoSelectEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SELECT, enabled).apply()
    }

    // Public accessor for default sources to avoid duplication
    fun defaultSourcesList(): List<VideoSource> {
        // Returns the same list instance that the reset and getAllSources' fallback use.
        return defaultSources
    }

    /**
     * Get direct links to video files for the selected media
     */
    suspend fun getDirectMediaLinks(
        mediaId: Long, 
        mediaType: String,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null,
        title: String? = null,
        year: String? = null,
        imdbId: String? = null
    ): List<ScraperSource> {
        return withContext(Dispatchers.IO) {
            Log.d(TAG, "Getting direct media links for $mediaType ID: $mediaId")
            
            // A "tv" request missing either the season or the episode is scraped as a movie.
            if (mediaType == "tv" && seasonNumber != null && episodeNumber != null) {
                // TV Show
                scraperManager.scrapeEpisode(
                    title = title ?: "Unknown Show",
                    tmdbId = mediaId.toString(),
                    imdbId = imdbId,
                    year = year,
                    season = seasonNumber,
                    episode = episodeNumber
                )
            } else {
                // Movie
                scraperManager.scrapeMovie(
                    title = title ?: "Unknown Movie",
                    tmdbId = mediaId.toString(),
                    imdbId = imdbId,
                    year = year
                )
            }
        }
    }
    
    /**
     * Convert a direct scraper source to a video source for UI display
     */
    fun convertScraperSourceToVideoSource(source: ScraperSource): VideoSource {
        // The ID comes from source.source, so several links from the same provider share one ID,
        // and addSource would keep only one of them.
        return VideoSource(
            id = source.source,
            name = source.title,
            description = "Quality: ${source.quality}, Size: ${source.size}",
            logoResId = R.drawable.ic_video_source,
            supportsMovies = true,
            supportsTV = true,
            requiresEmbeddedPlayer = !source.isDirect,
            sourceType = if (source.isDirect) VideoSource.SourceType.DIRECT_URL else VideoSource.SourceType.EMBEDDED_PLAYER,
            tag = source.link
        )
    }

    companion object {
        private const val KEY_SOURCES = "video_sources"
        private const val KEY_LAST_SOURCE = "last_used_source"
        private const val KEY_AUTO_SELECT = "auto_select_source"
    }
}
