/*
 * Searches one streaming site by title, takes up to five movie or TV page links from the search
 * HTML, then fetches each page and pulls embed and direct video links out with regular expressions
 * into ScraperSource entries. Movie and episode lookups share one path: fetchContent on the search
 * URL, then extractContentUrls, then scrapeContentPage for each link, which hands the HTML to
 * extractMediaSources. Episode lookups first append a season and episode path to each page URL.
 * Both run on the IO dispatcher and stop fetching pages once ten or more sources have been
 * collected. Any failure is logged and yields an empty or partial list instead of an exception.
 */
package com.dm.dmplayer.scraper.impl

import android.util.Log
import com.dm.dmplayer.scraper.BaseContentScraper
import com.dm.dmplayer.scraper.ScraperSource
import java.net.URLEncoder
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scraper implementation for FMovies content sources
 */
class FMoviesScraper : BaseContentScraper() {

    override val id: String = "fmovies"
    override val name: String = "FMovies"
    override var requiresPremium: Boolean = false
    override val supportsMovies: Boolean = true
    override val supportsTV: Boolean = true

    /**
     * Both extractors prefix this to links that do not start with "http".
     */
    private val baseUrl = "https://fmovies.to"

    override suspend fun doScrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        // Sources gathered before an exception stay in this list and are still returned, so
        // callers may get a partial result.
        val sources = mutableListOf<ScraperSource>()

        try {
            Log.d(TAG, "Trying FMovies for movie: $title")

            // Search for movie page using title
            val searchQuery = URLEncoder.encode(title, "UTF-8")
            val searchUrl = "$baseUrl/search?keyword=$searchQuery"

            val searchResponse = fetchContent(searchUrl)
            // A null or empty search page ends the lookup with no sources.
            if (searchResponse.isNullOrEmpty()) return@withContext sources

            // Extract movie/show URLs from search results
            val pageUrls = extractContentUrls(searchResponse, title, year)

            // Scrape sources from each found page
            for (pageUrl in pageUrls) {
                val pageSources = scrapeContentPage(pageUrl, title, year)
                sources.addAll(pageSources)
                // The limit is checked only after a whole page is added, so the result can pass
                // ten: eight sources followed by a page with six gives fourteen.
                if (sources.size >= 10) break
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error searching FMovies content", e)
        }

        return@withContext sources
    }

    override suspend fun doScrapeEpisode(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?,
        season: Int,
        episode: Int
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        val sources = mutableListOf<ScraperSource>()

        try {
            Log.d(TAG, "Trying FMovies for episode: $title S${season}E$episode")

            // Search for show page using title
            val searchQuery = URLEncoder.encode(title, "UTF-8")
            val searchUrl = "$baseUrl/search?keyword=$searchQuery"

            val searchResponse = fetchContent(searchUrl)
            if (searchResponse.isNullOrEmpty()) return@withContext sources

            // Extract series URLs from search results
            val pageUrls = extractContentUrls(searchResponse, title, year)

            // Scrape episode sources from each found page
            for (pageUrl in pageUrls) {
                // For example, page "/tv/show-2020" with season 2 and episode 5 becomes
                // "/tv/show-2020/season-2/episode-5".
                val episodeUrl = "$pageUrl/season-$season/episode-$episode"
                val pageSources = scrapeContentPage(episodeUrl, title, year, season, episode)
                sources.addAll(pageSources)
                if (sources.size >= 10) break
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting FMovies episode sources", e)
        }

        return@withContext sources
    }

    /**
     * Extract content (movie/TV show) URLs from search results
     */
    private fun extractContentUrls(html: String, title: String, year: String?): List<String> {
        val urls = mutableListOf<String>()

        // Pattern to match FMovies content links in search results
        // Looking for patterns like href="/movie/title-year" or href="/tv/title-year"
        val linkPattern = Pattern.compile("href=[\"']([^\"']*(?:movie|tv)/[^\"']*)[\"']", Pattern.CASE_INSENSITIVE)
        // The title and year are not used for filtering: every href whose value contains "movie/"
        // or "tv/" is kept in page order, duplicates included, and only the first five survive.
        val matcher = linkPattern.matcher(html)

        while (matcher.find()) {
            val contentUrl = matcher.group(1)
            if (!contentUrl.isNullOrEmpty()) {
                // Relative paths such as "/movie/abc" are joined onto baseUrl, while absolute
                // links are kept unchanged.
                val fullUrl = if (contentUrl.startsWith("http")) {
                    contentUrl
                } else {
                    "$baseUrl$contentUrl"
                }
                urls.add(fullUrl)
            }
        }

        // Limit to first 5 URLs
        return urls.take(5)
    }

    /**
     * Scrape sources from a specific content page
     */
    private suspend fun scrapeContentPage(
        contentUrl: String,
        title: String,
        year: String?,
        season: Int? = null,
        episode: Int? = null
    ): List<ScraperSource> {
        // Each page's errors are caught here, so one failed page does not stop the loop in the
        // callers.
        return try {
            val html = fetchContent(contentUrl)
            if (html.isNullOrEmpty()) return emptyList()
            extractMediaSources(html, contentUrl, title, year, season, episode)
        } catch (e: Exception) {
            Log.e(TAG, "Error scraping FMovies content page: $contentUrl", e)
            emptyList()
        }
    }

    /**
     * Extract media sources from FMovies page HTML
     */
    private fun extractMediaSources(
        html: String,
        sourceUrl: String,
        title: String,
        year: String?,
        season: Int? = null,
        episode: Int? = null
    ): List<ScraperSource> {
        val sources = mutableListOf<ScraperSource>()

        try {
            // Only movie titles show the year, and a missing year is shown as "Unknown".
            val yearText = year ?: "Unknown"

            // Extract episode info for TV shows
            val displayTitle = if (season != null && episode != null) {
                "$title S${season}E$episode - FMovies"
            } else {
                "$title ($yearText) - FMovies"
            }

            // Look for embedded video players or source URLs
            val patterns = listOf(
                // Common patterns for movie hosting sites
                Pattern.compile("src=[\"']([^\"']*(?:streamtape|doodstream|streamsb|vidsrc)[^\"']*)[\"']", Pattern.CASE_INSENSITIVE),
                Pattern.compile("(?:iframe|embed)[^>]*src=[\"']([^\"']*(?:embed|player)[^\"']*)[\"']", Pattern.CASE_INSENSITIVE),
                Pattern.compile("data-src=[\"']([^\"']*(?:stream|play)[^\"']*)[\"']", Pattern.CASE_INSENSITIVE)
            )

            // Each pattern scans the whole HTML on its own. A URL matched by more than one
            // pattern, or found twice, is added once per match.
            for (pattern in patterns) {
                val matcher = pattern.matcher(html)
                while (matcher.find()) {
                    val embedUrl = matcher.group(1)
                    if (!embedUrl.isNullOrEmpty()) {
                        val fullUrl = if (embedUrl.startsWith("http")) {
                            embedUrl
                        } else if (embedUrl.startsWith("//")) {
                            "https:$embedUrl"
                        } else {
                            "$baseUrl$embedUrl"
                        }

                        // Quality and provider are read from the raw matched text, not from the
                        // normalized URL.
                        val quality = determineQuality(embedUrl)
                        val provider = determineProvider(embedUrl)

                        sources.add(
                            ScraperSource(
                                title = displayTitle,
                                link = fullUrl,
                                quality = quality,
                                source = provider,
                                isDirect = false,
                                size = "Unknown",
                                host = extractHost(fullUrl)
                            )
                        )
                    }
                }
            }

            // Look for direct video URLs
            val jsPatterns = listOf(
                Pattern.compile("[\"']([^\"']*\\.(?:mp4|m3u8|mkv)[^\"']*)[\"']", Pattern.CASE_INSENSITIVE),
                Pattern.compile("video[^>]*src=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE)
            )

            // The first pattern takes any quoted string containing .mp4, .m3u8 or .mkv anywhere in
            // the page, scripts included. The second takes a src that comes after the word
            // "video". Both kinds are marked as direct links.
            for (pattern in jsPatterns) {
                val matcher = pattern.matcher(html)
                while (matcher.find()) {
                    val videoUrl = matcher.group(1)
                    if (!videoUrl.isNullOrEmpty()) {
                        val fullUrl = if (videoUrl.startsWith("http")) videoUrl else if (videoUrl.startsWith("//")) "https:$videoUrl" else "$baseUrl$videoUrl"

                        sources.add(
                            ScraperSource(
                                title = "$displayTitle - Direct",
                                link = fullUrl,
                                quality = determineQualityFromUrl(videoUrl),
                                source = "fmovies_direct",
                                isDirect = true,
                                size = "Unknown",
                                host = extractHost(fullUrl)
                            )
                        )
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error extracting FMovies sources", e)
        }

        return sources
    }

    private fun extractHost(url: String): String {
        return try {
            url.split("://")[1].split("/")[0]
        } catch (e: Exception) {
            "Unknown"
        }
    }

    /**
     * The first host name found in the URL, checked in the order listed, picks the label, and any
     * other URL gets the plain site label.
     */
    private fun determineProvider(url: String): String {
        return when {
            url.contains("streamtape", ignoreCase = true) -> "fmovies_streamtape"
            url.contains("doodstream", ignoreCase = true) -> "fmovies_doodstream"
            url.contains("streamsb", ignoreCase = true) -> "fmovies_streamsb"
            url.contains("vidsrc", ignoreCase = true) -> "fmovies_vidsrc"
            else -> "fmovies"
        }
    }

    /**
     * The first substring match wins, in the order 1080, 720, 480, 360. So "x1080_720" gives
     * "1080", and "/id/13600" gives "360" because it contains those digits. A URL with none of
     * them defaults to "720".
     */
    private fun determineQuality(url: String): String {
        return when {
            url.contains("1080", ignoreCase = true) -> "1080"
            url.contains("720", ignoreCase = true) -> "720"
            url.contains("480", ignoreCase = true) -> "480"
            url.contains("360", ignoreCase = true) -> "360"
            else -> "720"
        }
    }

    /**
     * Uses the same number checks as determineQuality. After those, an HLS playlist URL with no
     * number gives "720", and any other URL falls back to "480".
     */
    private fun determineQualityFromUrl(url: String): String {
        return when {
            url.contains("1080", ignoreCase = true) -> "1080"
            url.contains("720", ignoreCase = true) -> "720"
            url.contains("480", ignoreCase = true) -> "480"
            url.contains("360", ignoreCase = true) -> "360"
            url.contains("m3u8", ignoreCase = true) -> "720" // Default for HLS streams
            else -> "480" // Default for other formats
        }
    }
}
