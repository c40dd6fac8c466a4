package com.dm.dmplayer.scraper

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Direct API caller for VIDEASY sources
 * Returns the raw (encrypted) response data of each server
 */
object DirectExtractor {
    private const val TAG = "DirectExtractor"
    private const val API_BASE = "https://api.videasy.net"
    private const val TMDB_BASE = "https://db.videasy.net/3"
    
    data class Server(
        val name: String,
        val endpoint: String
    )
    
    // All 5 servers with their endpoints
    val SERVERS = listOf(
        Server("Oxygen", "myflixerzupcloud/sources-with-title"),
        Server("Hydrogen", "cdn/sources-with-title"),
        Server("Lithium", "moviebox/sources-with-title"),
        Server("Helium", "1movies/sources-with-title"),
        Server("Titanium", "primesrcme/sources-with-title")
    )
    
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    
    /**
     * Title, year and IMDb ID of a TMDB entry
     */
    data class TmdbInfo(
        val title: String,
        val year: String,
        val imdbId: String
    )
    
    /**
     * Helper to fetch TMDB info and IMDb ID
     */
    fun getTmdbInfo(tmdbId: String, mediaType: String): TmdbInfo? {
        return try {
            // First get basic TMDB info
            val tmdbUrl = "$TMDB_BASE/$mediaType/$tmdbId"
            Log.d(TAG, "🔍 Fetching TMDB info: $tmdbUrl")
            
            val request = Request.Builder()
                .url(tmdbUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/131.0.0.0")
                .build()
            
            val response = client.newCall(request).execute()
            val responseText = response.body?.string()
            
            if (!response.isSuccessful || responseText.isNullOrEmpty()) {
                Log.e(TAG, "❌ TMDB fetch failed: ${response.code}")
                return null
            }
            
            val data = JSONObject(responseText)
            val title = if (mediaType == "tv") {
                data.optString("name")
            } else {
                data.optString("title")
            }
            
            val releaseDate = if (mediaType == "tv") {
                data.optString("first_air_date")
            } else {
                data.optString("release_date")
            }
            
            val year = releaseDate.substringBefore("-").takeIf { it.length == 4 } ?: ""
            
            // Now fetch IMDb ID from external_ids endpoint
            var imdbId = ""
            try {
                val externalIdsUrl = "$TMDB_BASE/$mediaType/$tmdbId/external_ids"
                val externalRequest = Request.Builder()
                    .url(externalIdsUrl)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/131.0.0.0")
                    .build()
                
                val externalResponse = client.newCall(externalRequest).execute()
                val externalText = externalResponse.body?.string()
                
                if (externalResponse.isSuccessful && !externalText.isNullOrEmpty()) {
                    val externalData = JSONObject(externalText)
                    imdbId = externalData.optString("imdb_id", "")
                }
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Failed to fetch IMDb ID: ${e.message}")
            }
            
            Log.i(TAG, "✅ TMDB info: title=$title, year=$year, imdb=$imdbId")
            TmdbInfo(title, year, imdbId)
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ TMDB fetch exception: ${e.message}")
            null
        }
    }
    
    /**
     * Call the direct API endpoint for a server
     * 
     * @param server Server configuration
     * @param info TMDB info (title, year, IMDb ID)
     * @param tmdbId TMDB ID
     * @param mediaType "movie" or "tv"
     * @param seasonId Season ID
     * @param episodeId Episode ID
     * @return Encrypted response string, or null if failed
     */
    fun callSourceApi(
        server: Server,
        info: TmdbInfo,
        tmdbId: String,
        mediaType: String,
        seasonId: String = "1",
        episodeId: String = "1"
    ): String? {
        try {
            // Add cache buster with timestamp to ensure fresh data
            val cacheBuster = System.currentTimeMillis()
            
            // Build API URL with parameters
            val apiUrl = buildString {
                append("$API_BASE/${server.endpoint}")
                append("?title=${URLEncoder.encode(info.title, "UTF-8")}")
                append("&mediaType=$mediaType")
                append("&year=${info.year}")
                append("&episodeId=$episodeId")
                append("&seasonId=$seasonId")
                append("&tmdbId=$tmdbId")
                append("&imdbId=${info.imdbId}")
                append("&_t=$cacheBuster") // Cache buster to prevent stale responses
            }
            
            Log.d(TAG, "🌐 Calling ${server.name}: ${apiUrl.take(100)}...")
            
            val request = Request.Builder()
                .url(apiUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/131.0.0.0")
                .addHeader("Referer", "https://www.vidking.net/")
                .addHeader("Origin", "https://www.vidking.net")
                .addHeader("Cache-Control", "no-cache") // Prevent caching
                .build()
            
            val response = client.newCall(request).execute()
            val responseText = response.body?.string()
            
            if (!response.isSuccessful) {
                Log.e(TAG, "❌ ${server.name} failed: HTTP ${response.code}")
                return null
            }
            
            if (responseText.isNullOrEmpty()) {
                Log.w(TAG, "⚠️ ${server.name} returned empty response")
                return null
            }
            
            // Very short responses are rejected
            if (responseText.length < 50) {
                Log.w(TAG, "⚠️ ${server.name} response too short: ${responseText.length} bytes")
                return null
            }
            
            Log.i(TAG, "✅ ${server.name} returned ${responseText.length} bytes of encrypted data")
            return responseText
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ ${server.name} exception: ${e.message}")
            return null
        }
    }
}
