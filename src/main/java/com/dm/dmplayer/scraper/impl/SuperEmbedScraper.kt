/*
 * Collects stream links for a movie or TV episode. For each mirror domain it loads an embed page,
 * reads the server entries from its HTML, and asks that domain's play endpoint for one link per
 * server. Both scrape methods run on the IO dispatcher and follow the same path: build the embed
 * URL, fetch it with fetchContent, and match the server entries. Each entry then goes to
 * getServerSource, and every link that comes back becomes a ScraperSource whose host comes from
 * extractHost. Failures for a domain or a server are logged, and the loop goes on.
 */
package com.dm.dmplayer.scraper.impl

import android.util.Log
import com.dm.dmplayer.scraper.BaseContentScraper
import com.dm.dmplayer.scraper.ScraperSource
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SuperEmbedScraper : BaseContentScraper() {
    companion object {
        private const val TAG = "SuperEmbedScraper"
    }

    override val id = "superembed"
    override val name = "SuperEmbed"
    override val supportsMovies = true
    override val supportsTV = true
    override val requiresPremium = false

    /**
     * Tried in list order. Each entry is a bare host used to build both the embed page URL and the
     * play endpoint URL.
     */
    private val domains = listOf(
        "multiembed.mov",
        "embedrise.com",
        "2embed.org",
        "seapi.link"
    )

    /**
     * Each server whose link comes back adds one source. Its title holds the title and the year,
     * or "Unknown" when year is null. Quality is fixed at "720", and imdbId is not read.
     */
    override suspend fun doScrapeMovie(title: String, tmdbId: String, imdbId: String?, year: String?): List<ScraperSource> = withContext(Dispatchers.IO) {
        val sources = mutableListOf<ScraperSource>()
        
        // Every domain is tried, even after earlier ones gave results. The same server found on
        // several domains is kept once, by its link.
        for (domain in domains) {
            try {
                Log.d(TAG, "Trying SuperEmbed domain: $domain")
                val embedUrl = "https://$domain/embed/movie?tmdb=$tmdbId"
                // A null page skips the rest of this domain; it is not treated as an error.
                val html = fetchContent(embedUrl) ?: continue
                
                // Pattern matches <li ...><a ... data-id="..." ...>Name</a></li>
                val pattern = Pattern.compile("<li[^>]*>\\s*<a[^>]*data-id=[\"']([^\"']+)[\"'][^>]*>([^<]+)</a>\\s*</li>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
                val matcher = pattern.matcher(html)
                
                while (matcher.find()) {
                    val serverId = matcher.group(1)
                    // Trimming keeps surrounding whitespace out of both the display title and the
                    // "superembed_" key.
                    val serverName = matcher.group(2)?.trim()
                    if (serverId != null && serverName != null) {
                        Log.d(TAG, "Found server: $serverName (ID: $serverId)")
                        // Try to get the video URL for this server
                        val videoUrl = getServerSource(domain, serverId, embedUrl)
                        if (videoUrl != null) {
                            sources.add(ScraperSource(
                                "$title (${year ?: "Unknown"}) - SuperEmbed ($serverName)",
                                videoUrl,
                                "720",
                                "superembed_$serverName",
                                false,
                                "Unknown",
                                extractHost(videoUrl)
                            ))
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error scraping SuperEmbed domain $domain", e)
            }
        }
        
        Log.d(TAG, "SuperEmbed found ${sources.size} sources")
        // The count logged above is taken before de-duplication, so it can exceed the size of the
        // returned list.
        sources.distinctBy { it.link }
    }

    /**
     * Same flow as doScrapeMovie, with season and episode added to the embed query and the title:
     * season 2, episode 5 gives "S2E5". The year is not used in this title.
     */
    override suspend fun doScrapeEpisode(title: String, tmdbId: String, imdbId: String?, year: String?, season: Int, episode: Int): List<ScraperSource> = withContext(Dispatchers.IO) {
        val sources = mutableListOf<ScraperSource>()
        
        for (domain in domains) {
            try {
                Log.d(TAG, "Trying SuperEmbed domain: $domain for TV")
                val embedUrl = "https://$domain/embed/tv?tmdb=$tmdbId&sea=$season&epi=$episode"
                val html = fetchContent(embedUrl) ?: continue
                
                // Pattern matches <li ...><a ... data-id="..." ...>Name</a></li>
                val pattern = Pattern.compile("<li[^>]*>\\s*<a[^>]*data-id=[\"']([^\"']+)[\"'][^>]*>([^<]+)</a>\\s*</li>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
                val matcher = pattern.matcher(html)
                
                while (matcher.find()) {
                    val serverId = matcher.group(1)
                    val serverName = matcher.group(2)?.trim()
                    if (serverId != null && serverName != null) {
                        Log.d(TAG, "Found TV server: $serverName (ID: $serverId)")
                        val videoUrl = getServerSource(domain, serverId, embedUrl)
                        if (videoUrl != null) {
                            sources.add(ScraperSource(
                                "$title S${season}E$episode - SuperEmbed ($serverName)",
                                videoUrl,
                                "720",
                                "superembed_$serverName",
                                false,
                                "Unknown",
                                extractHost(videoUrl)
                            ))
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error scraping SuperEmbed domain $domain for TV", e)
            }
        }
        
        Log.d(TAG, "SuperEmbed TV found ${sources.size} sources")
        sources.distinctBy { it.link }
    }

    /**
     * Sends the server id as a form body with the embed page as Referer and returns the JSON
     * "link" field. Returns null when there is no response, when the JSON lacks "link", or when
     * anything throws, such as a reply that is not JSON.
     */
    private suspend fun getServerSource(domain: String, id: String, referer: String): String? {
        return try {
            val apiUrl = "https://$domain/ajax/embed/play"
            val body = "id=$id"
            val headers = mapOf(
                "Content-Type" to "application/x-www-form-urlencoded",
                "X-Requested-With" to "XMLHttpRequest",
                "Referer" to referer
            )
            
            val response = postContent(apiUrl, body, headers)
            if (response != null) {
                val json = JSONObject(response)
                if (json.has("link")) {
                    return json.getString("link")
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error getting server source", e)
            null
        }
    }

    private fun extractHost(url: String): String {
        return try {
            val pattern = Pattern.compile("https?://(?:www\\.)?([^/]+)")
            val matcher = pattern.matcher(url)
            if (matcher.find()) {
                matcher.group(1) ?: "unknown"
            } else {
                "unknown"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }
}
