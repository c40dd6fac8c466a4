/*
 * Builds a fixed list of three sample video sources for a movie or episode, waits 1.5 seconds on
 * the IO dispatcher, and returns them ordered by numeric quality. loadSources is the public entry
 * point, and getDemoSources formats the display title and supplies the entries. getDemoSources is
 * called again on the error path, so a failure still yields the same three sources, though
 * unsorted. The IDs and year parameters are accepted but do not affect the result.
 */
package com.dm.dmplayer.scraper

import android.util.Log
import com.dm.dmplayer.models.ScrapedSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Default source provider that returns demo sources
 */
class DefaultSourceProvider {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    
    private val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
    
    /**
     * Loads sources for a given movie or TV show episode
     */
    suspend fun loadSources(
        title: String,
        tmdbId: String? = null,
        imdbId: String? = null,
        year: String? = null,
        season: Int? = null,
        episode: Int? = null
    ): List<ScrapedSource> {
        // The try/catch is the lambda's last expression, so whichever branch finishes supplies the
        // returned list.
        return withContext(Dispatchers.IO) {
            val sources = mutableListOf<ScrapedSource>()
            
            try {
                // Try to get demo sources for testing
                sources.addAll(getDemoSources(title, season, episode))
                
                // Simulated loading delay
                delay(1500)
                
                // Sort sources by quality (highest first)
                sources.sortedByDescending { 
                    // Numeric rank: "1080" parses to 1080, and a "p" suffix such as "720p" is
                    // stripped first, while anything unparsable ranks 0 and sorts last. The sorted
                    // copy, not the mutable list, is what the try block returns.
                    it.quality.replace("p", "").toIntOrNull() ?: 0 
                }
            } catch (e: Exception) {
                Log.e("DefaultSourceProvider", "Error loading sources: ${e.message}")
                // Return at least demo sources on error
                getDemoSources(title, season, episode)
            }
        }
    }
    
    /**
     * Returns demo sources for testing purposes
     */
    private fun getDemoSources(title: String, season: Int? = null, episode: Int? = null): List<ScrapedSource> {
        // The episode suffix needs both season and episode; for example, season 1 and episode 5
        // give "Title S01E05", season 12 stays "S12", and a lone season is ignored.
        val displayTitle = if (season != null && episode != null) {
            "$title S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}"
        } else {
            title
        }
        
        return listOf(
            ScrapedSource(
                title = "$displayTitle - Demo Source 1080p",
                link = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4",
                quality = "1080",
                source = "demo",
                isDirect = true,
                size = "Unknown"
            ),
            
            ScrapedSource(
                title = "$displayTitle - Demo Source 720p",
                link = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ElephantsDream.mp4",
                quality = "720",
                source = "demo",
                isDirect = true,
                size = "Unknown"
            ),
            
            ScrapedSource(
                title = "$displayTitle - Demo Source 480p",
                link = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4",
                quality = "480",
                source = "demo",
                isDirect = true,
                size = "Unknown"
            )
        )
    }
}
