/*
 * Gathers candidate video links for a movie or TV episode from a fixed set of embed sites, then
 * adds guessed links on other hosts that are never fetched. Each doScrape method walks the embed
 * sites in turn, tries that site's URL patterns in order, and passes each page to scrapeEmbedSite.
 * scrapeEmbedSite pulls iframes, server buttons and raw video URLs out of the HTML, calling
 * getServerLink to turn each server id into a link. The caller adds the generated links last and
 * removes duplicates by link, keeping the first occurrence, so list order decides which entry
 * survives.
 */
package com.dm.dmplayer.scraper.impl

import android.util.Log
import com.dm.dmplayer.scraper.BaseContentScraper
import com.dm.dmplayer.scraper.ScraperSource
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AggressiveScraper : BaseContentScraper() {
    
    override val id = "aggressive"
    override val name = "Multi-Source"
    override val supportsMovies = true
    override val supportsTV = true
    override val requiresPremium = false
    
    /**
     * Order matters: sites are scraped in this order, so when two sites yield the same link, the
     * entry from the earlier site is kept by distinctBy.
     */
    private val embedSites = listOf(
        "2embed.org",
        "embedrise.com",
        "multiembed.mov",
        "seapi.link",
        "hdtoday.tv",
        "fmovies.to",
        "movies123.tv",
        "soap2day.to"
    )
    
    override suspend fun doScrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        val results = mutableListOf<ScraperSource>()
        
        // Try multiple embed sites
        embedSites.forEach { site ->
            try {
                // Only the first pattern that yields at least one source is used for this site;
                // later patterns are not requested. A site where every pattern yields nothing adds
                // nothing and causes no error.
                val embedUrls = listOf(
                    "https://$site/embed/movie?tmdb=$tmdbId",
                    "https://$site/embed/movie/$tmdbId",
                    "https://$site/movie/$tmdbId"
                )
                
                for (url in embedUrls) {
                    val sources = scrapeEmbedSite(url, title, year, site)
                    if (sources.isNotEmpty()) {
                        results.addAll(sources)
                        break
                    }
                }
            } catch (e: Exception) {
                // A failure on one site is logged and the loop moves on to the next site, so one
                // bad host cannot end the whole scrape.
                Log.e(TAG, "Error with embed site $site", e)
            }
        }
        
        // Also try direct streaming sites
        results.addAll(generateDirectMovieLinks(title, year, tmdbId))
        
        // The logged count is taken before deduplication, so it can be higher than the size of the
        // returned list.
        Log.d(TAG, "Aggressive scraper found ${results.size} sources for movie: $title")
        results.distinctBy { it.link }
    }
    
    override suspend fun doScrapeEpisode(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?,
        season: Int,
        episode: Int
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        val results = mutableListOf<ScraperSource>()
        
        // Try multiple embed sites for TV shows
        embedSites.forEach { site ->
            try {
                // Same order-and-stop rule as the movie path; season and episode go into the URLs
                // unpadded, for example S1E2 gives ".../tv/123/1/2".
                val embedUrls = listOf(
                    "https://$site/embed/tv?tmdb=$tmdbId&sea=$season&epi=$episode",
                    "https://$site/embed/tv/$tmdbId/$season/$episode",
                    "https://$site/tv/$tmdbId/$season/$episode"
                )
                
                for (url in embedUrls) {
                    val sources = scrapeEmbedSite(url, title, year, site, season, episode)
                    if (sources.isNotEmpty()) {
                        results.addAll(sources)
                        break
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error with embed site $site for TV", e)
            }
        }
        
        // Also try direct streaming sites for TV
        results.addAll(generateDirectTvLinks(title, year, tmdbId, season, episode))
        
        Log.d(TAG, "Aggressive scraper found ${results.size} sources for episode: ${title} S${season}E${episode}")
        results.distinctBy { it.link }
    }
    
    /**
     * Runs three independent passes over one fetched page (iframes, server entries, direct video
     * URLs) and appends to a single list. If any step throws, the sources found before it are
     * still returned, because the catch falls through to the final return. season and episode are
     * both needed for the episode-style title; if either is null, the movie-style title is used.
     */
    private suspend fun scrapeEmbedSite(
        url: String,
        title: String,
        year: String?,
        siteName: String,
        season: Int? = null,
        episode: Int? = null
    ): List<ScraperSource> {
        val results = mutableListOf<ScraperSource>()
        
        try {
            // A null response ends the scrape of this URL with an empty list, which tells the
            // caller to try the next pattern.
            val html = fetchContent(url) ?: return results
            
            // Look for iframe sources
            val iframeRegex = Pattern.compile("<iframe[^>]+src=[\"']([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE)
            val iframeMatcher = iframeRegex.matcher(html)
            
            while (iframeMatcher.find()) {
                var iframeUrl = iframeMatcher.group(1)
                // Matching is by substring, so an iframe URL containing "data:" anywhere is
                // skipped as well.
                if (iframeUrl != null && !iframeUrl.contains("about:blank") && !iframeUrl.contains("data:")) {
                    // Fix relative URLs
                    if (iframeUrl.startsWith("//")) {
                        iframeUrl = "https:$iframeUrl"
                    } else if (iframeUrl.startsWith("/")) {
                        iframeUrl = "https://$siteName$iframeUrl"
                    }
                    
                    val host = extractHost(iframeUrl)
                    // padStart pads only to two digits: season 1, episode 5 gives "S01E05", while
                    // episode 123 stays "123".
                    val sourceTitle = if (season != null && episode != null) {
                        "${title} S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')} - $siteName ($host)"
                    } else {
                        "${title} (${year ?: "Unknown"}) - $siteName ($host)"
                    }
                    
                    results.add(
                        ScraperSource(
                            title = sourceTitle,
                            link = iframeUrl,
                            quality = "720",
                            source = "aggressive_$siteName",
                            isDirect = false,
                            size = "Unknown",
                            host = host
                        )
                    )
                }
            }
            
            // Look for server lists
            val serverRegex = Pattern.compile("<(?:button|a)[^>]*data-(?:id|src|link)=[\"']([^\"']+)[\"'][^>]*>([^<]+)</(?:button|a)>", Pattern.CASE_INSENSITIVE)
            val serverMatcher = serverRegex.matcher(html)
            
            while (serverMatcher.find()) {
                val serverId = serverMatcher.group(1)
                val serverName = serverMatcher.group(2)?.trim()
                
                if (serverId != null && serverName != null) {
                    // Each matched server entry costs up to three extra requests in getServerLink.
                    // Entries that resolve to null are dropped.
                    val serverLink = getServerLink(url, serverId, siteName)
                    if (serverLink != null) {
                        val sourceTitle = if (season != null && episode != null) {
                            "${title} S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')} - $siteName ($serverName)"
                        } else {
                            "${title} (${year ?: "Unknown"}) - $siteName ($serverName)"
                        }
                        
                        results.add(
                            ScraperSource(
                                title = sourceTitle,
                                link = serverLink,
                                quality = "720",
                                source = "aggressive_$siteName",
                                isDirect = false,
                                size = "Unknown",
                                host = extractHost(serverLink)
                            )
                        )
                    }
                }
            }
            
            // Look for direct video URLs
            val videoRegexes = listOf(
                "<source[^>]+src=[\"']([^\"']+)[\"'][^>]*type=[\"']video/mp4[\"']",
                "[\"']file[\"']\\s*:\\s*[\"']([^\"']+\\.(?:mp4|m3u8|mkv))[\"']",
                "src\\s*:\\s*[\"']([^\"']+\\.(?:mp4|m3u8|mkv))[\"']"
            )
            
            for (regexStr in videoRegexes) {
                val regex = Pattern.compile(regexStr, Pattern.CASE_INSENSITIVE)
                val matcher = regex.matcher(html)
                
                while (matcher.find()) {
                    var videoUrl = matcher.group(1)
                    if (videoUrl != null) {
                        // Fix relative URLs
                        if (videoUrl.startsWith("//")) {
                            videoUrl = "https:$videoUrl"
                        } else if (videoUrl.startsWith("/")) {
                            videoUrl = "https://$siteName$videoUrl"
                        }
                        
                        val sourceTitle = if (season != null && episode != null) {
                            "${title} S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')} - $siteName [Direct]"
                        } else {
                            "${title} (${year ?: "Unknown"}) - $siteName [Direct]"
                        }
                        
                        // Direct entries are the only ones marked isDirect, and they are built
                        // without a host value.
                        results.add(
                            ScraperSource(
                                title = sourceTitle,
                                link = videoUrl,
                                quality = "720",
                                source = "aggressive_$siteName",
                                isDirect = true,
                                size = "Unknown"
                            )
                        )
                    }
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error scraping embed site: $url", e)
        }
        
        return results
    }
    
    /**
     * Tries three AJAX-style endpoints on the same site in order and returns the first link it
     * finds. The headers make the request look like an XMLHttpRequest made from the embed page at
     * baseUrl. Any exception outside the inner JSON parse is logged, and the method returns null.
     */
    private suspend fun getServerLink(baseUrl: String, serverId: String, siteName: String): String? {
        return try {
            val ajaxUrls = listOf(
                "https://$siteName/ajax/embed/play?id=$serverId",
                "https://$siteName/ajax/sources/$serverId",
                "https://$siteName/api/source/$serverId"
            )
            
            for (ajaxUrl in ajaxUrls) {
                val headers = mapOf(
                    "X-Requested-With" to "XMLHttpRequest",
                    "Referer" to baseUrl
                )
                
                val response = fetchContent(ajaxUrl, headers)
                if (response != null) {
                    // Try to parse as JSON
                    try {
                        // A JSON body with "link" wins over "url". Valid JSON that has neither key
                        // skips the iframe search and moves on to the next endpoint.
                        val json = JSONObject(response)
                        if (json.has("link")) {
                            return json.getString("link")
                        }
                        if (json.has("url")) {
                            return json.getString("url")
                        }
                    } catch (e: Exception) {
                        // Not JSON, look for iframe
                        val iframeRegex = Pattern.compile("<iframe[^>]+src=[\"']([^\"']+)[\"']")
                        val iframeMatch = iframeRegex.matcher(response)
                        if (iframeMatch.find()) {
                            return iframeMatch.group(1)
                        }
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error getting server link", e)
            null
        }
    }
    
    /**
     * Builds links from patterns without any network check, so none of these is confirmed to
     * exist. The result is always 16 entries.
     */
    private fun generateDirectMovieLinks(
        title: String,
        year: String?,
        tmdbId: String?
    ): List<ScraperSource> {
        val results = mutableListOf<ScraperSource>()
        
        // Removes every character that is not a letter, digit or whitespace, then turns each space
        // into a hyphen and lowercases. For example, "Spider-Man: Far From Home" becomes
        // "spiderman-far-from-home". Tabs and other whitespace survive unchanged.
        val cleanTitle = title.replace(Regex("[^a-zA-Z0-9\\s]"), "").replace(" ", "-").lowercase()
        // A missing year appears as "unknown" both in the link slug and in the title.
        val yearStr = year ?: "unknown"
        
        // Generate possible direct links based on common patterns
        val streamingHosts = listOf(
            "streamflix.one",
            "streamhub.to",
            "moviestream.pro",
            "watchfree.to"
        )
        
        streamingHosts.forEach { host ->
            val patterns = listOf(
                "https://$host/watch/$cleanTitle-$yearStr",
                "https://$host/movie/$cleanTitle-$yearStr",
                "https://$host/stream/$tmdbId",
                "https://$host/embed/$tmdbId"
            )
            
            patterns.forEach { link ->
                results.add(
                    ScraperSource(
                        title = "${title} ($yearStr) - $host [Generated]",
                        link = link,
                        quality = "720",
                        source = "aggressive_generated",
                        isDirect = false,
                        size = "Unknown",
                        host = host
                    )
                )
            }
        }
        
        return results
    }
    
    private fun generateDirectTvLinks(
        title: String,
        year: String?,
        tmdbId: String?,
        season: Int,
        episode: Int
    ): List<ScraperSource> {
        val results = mutableListOf<ScraperSource>()
        
        val cleanTitle = title.replace(Regex("[^a-zA-Z0-9\\s]"), "").replace(" ", "-").lowercase()
        // Only the "-sNN-eNN" pattern and the title use the padded values. For season 1, episode 2
        // the hosts get ".../season-1/episode-2" and ".../the-office-s01-e02".
        val seasonStr = season.toString().padStart(2, '0')
        val episodeStr = episode.toString().padStart(2, '0')
        
        // Generate possible direct links for TV shows
        val streamingHosts = listOf(
            "seriesflix.one",
            "tvstream.to",
            "showstream.pro",
            "watchtv.to"
        )
        
        streamingHosts.forEach { host ->
            val patterns = listOf(
                "https://$host/watch/$cleanTitle/season-$season/episode-$episode",
                "https://$host/tv/$cleanTitle-s$seasonStr-e$episodeStr",
                "https://$host/stream/$tmdbId/$season/$episode",
                "https://$host/embed/tv/$tmdbId/$season/$episode"
            )
            
            patterns.forEach { link ->
                results.add(
                    ScraperSource(
                        title = "${title} S${seasonStr}E${episodeStr} - $host [Generated]",
                        link = link,
                        quality = "720",
                        source = "aggressive_generated",
                        isDirect = false,
                        size = "Unknown",
                        host = host
                    )
                )
            }
        }
        
        return results
    }
    
    private fun extractHost(url: String): String {
        return try {
            val regex = Pattern.compile("https?://(?:www\\.)?([^/]+)")
            val matcher = regex.matcher(url)
            if (matcher.find()) {
                matcher.group(1) ?: "unknown"
            } else {
                "unknown"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }
    
    companion object {
        /**
         * Log tag shared by every log call in this scraper.
         */
        private const val TAG = "AggressiveScraper"
    }
}
