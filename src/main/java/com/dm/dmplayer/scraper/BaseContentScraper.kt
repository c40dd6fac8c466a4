package com.dm.dmplayer.scraper

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Base for site scrapers: ContentScraper's scrape calls go to doScrapeMovie / doScrapeEpisode, with OkHttp helpers.
 */
abstract class BaseContentScraper : ContentScraper {

    protected val TAG: String = javaClass.simpleName

    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    abstract suspend fun doScrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?
    ): List<ScraperSource>

    abstract suspend fun doScrapeEpisode(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?,
        season: Int,
        episode: Int
    ): List<ScraperSource>

    override suspend fun scrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?
    ): List<ScraperSource> {
        Log.d(TAG, "[$id] Scraping movie: $title")
        return doScrapeMovie(title, tmdbId, imdbId, year)
    }

    override suspend fun scrapeEpisode(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?,
        season: Int,
        episode: Int
    ): List<ScraperSource> {
        Log.d(TAG, "[$id] Scraping episode: $title S${season}E$episode")
        return doScrapeEpisode(title, tmdbId, imdbId, year, season, episode)
    }

    /**
     * GET the url; the body on a 2xx answer, else null.
     */
    protected suspend fun fetchContent(url: String, headers: Map<String, String> = emptyMap()): String? =
        execute(Request.Builder().url(url), headers)

    /**
     * POST body (form-encoded unless headers name a Content-Type); the answer on 2xx, else null.
     */
    protected suspend fun postContent(url: String, body: String, headers: Map<String, String>): String? {
        val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
            ?: "application/x-www-form-urlencoded"
        return execute(Request.Builder().url(url).post(body.toRequestBody(contentType.toMediaTypeOrNull())), headers)
    }

    private suspend fun execute(builder: Request.Builder, headers: Map<String, String>): String? =
        withContext(Dispatchers.IO) {
            builder.header("User-Agent", USER_AGENT)
            headers.forEach { (key, value) -> builder.header(key, value) }
            val request = builder.build()
            try {
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.d(TAG, "${request.method} ${request.url} failed: HTTP ${response.code}")
                        return@withContext null
                    }
                    response.body?.string()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error on ${request.method} ${request.url}: ${e.message}")
                null
            }
        }

    /**
     * True for a non-script URL naming a video file or stream.
     */
    protected fun isValidVideoUrl(url: String): Boolean {
        val lower = url.lowercase()
        return url.isNotEmpty() &&
                !lower.startsWith("javascript:") &&
                !lower.startsWith("data:") &&
                VIDEO_EXTENSIONS.any { lower.contains(it) }
    }

    companion object {
        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        private val VIDEO_EXTENSIONS = listOf(".mp4", ".m3u8", ".mkv", ".avi", ".webm", ".mpd")
    }
}
