/*
 * Collects candidate stream links for a movie or a TV episode by probing a fixed list of mirror
 * domains in turn. For each domain, the two public entry points build embed, search and
 * alternative URLs. Embed pages are parsed for server hashes, which are resolved through JSON
 * endpoints, and for inline video or iframe URLs. Search pages are parsed for links that are each
 * scraped as embed pages. Domains stop being tried once one yields anything, and the final list is
 * de-duplicated by link. Network work runs on Dispatchers.IO, and each level logs and swallows its
 * own exceptions so one bad page or domain does not abort the rest.
 */
package com.dm.dmplayer.scraper.impl

import android.util.Log

import com.dm.dmplayer.scraper.BaseContentScraper
import com.dm.dmplayer.scraper.ScraperSource

import java.net.URLEncoder
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class VidSrcScraper : BaseContentScraper() {

    override val id = "vidsrc"
    override val name = "VidSrc"
    override val supportsMovies = true
    override val supportsTV = true
    override val requiresPremium = false

    /**
     * Tried first to last. A later domain is contacted only when every earlier one left the result
     * list empty.
     */
    private val domains = listOf(
        "vidsrc.to",
        "vidsrc.me",
        "vidsrc.xyz",
        "vidsrc.cc",
        "vidsrc.net",
        "vidsrc.stream"
    )

    companion object {
        private const val TAG = "VidSrcScraper"
    }

    override suspend fun doScrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        // Shared across domains. Normally only one domain's results end up here. If an exception
        // interrupts a domain after it has added sources, the break below is skipped and the next
        // domain's sources are appended too.
        val results = mutableListOf<ScraperSource>()
        // Built once and reused for every domain.
        val searchTerms = generateSearchTerms(title, year)

        for (domain in domains) {
            try {
                Log.d(TAG, "Trying VidSrc domain: $domain for movie: $title")
                
                val baseUrl = "https://$domain"
                
                // Try embed URLs first
                val embedUrls = mutableListOf<String>()
                // The TMDB id is always tried. The IMDb id is tried only when it is neither null
                // nor empty.
                embedUrls.add("$baseUrl/embed/movie/$tmdbId")
                if (!imdbId.isNullOrEmpty()) {
                    embedUrls.add("$baseUrl/embed/movie/$imdbId")
                }

                for (url in embedUrls) {
                    val embedResults = scrapeEmbedPage(url, title, year)
                    results.addAll(embedResults)
                }

                // Try search results
                for (term in searchTerms) {
                    // URLEncoder encodes spaces as '+' and a literal '+' as "%2B". So "Foo Baz"
                    // becomes "Foo+Baz", while the pre-joined term "Foo+Baz" becomes "Foo%2BBaz".
                    val searchUrl = "$baseUrl/search?q=${URLEncoder.encode(term, "UTF-8")}"
                    val searchResults = scrapeSearchResults(searchUrl, title, year, domain)
                    results.addAll(searchResults)
                }

                // Try alternative endpoints
                val altUrls = listOf(
                    "$baseUrl/v2/embed/movie/$tmdbId",
                    "$baseUrl/movie/$tmdbId",
                    "$baseUrl/watch/movie/$tmdbId"
                )

                for (url in altUrls) {
                    val altResults = scrapeEmbedPage(url, title, year)
                    results.addAll(altResults)
                }

                // Checked only after all three URL groups for this domain have run, so a
                // productive domain still gets fully probed.
                if (results.isNotEmpty()) break

            } catch (e: Exception) {
                Log.e(TAG, "Error scraping VidSrc domain $domain", e)
            }
        }

        Log.d(TAG, "VidSrc scraper found ${results.size} sources for movie: $title")
        // distinctBy keeps the first source seen for each link, so embed-page results win over
        // later duplicates from search or alternative URLs.
        return@withContext results.distinctBy { it.link }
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
        // Episode searches use only the episode-specific terms; the year is not part of them.
        val searchTerms = generateTvSearchTerms(title, season, episode)

        for (domain in domains) {
            try {
                Log.d(TAG, "Trying VidSrc domain: $domain for episode: $title S${season}E${episode}")
                
                val baseUrl = "https://$domain"
                
                // Try embed URLs first
                val embedUrls = mutableListOf<String>()
                // Path order is id, then season, then episode.
                embedUrls.add("$baseUrl/embed/tv/$tmdbId/$season/$episode")
                if (!imdbId.isNullOrEmpty()) {
                    embedUrls.add("$baseUrl/embed/tv/$imdbId/$season/$episode")
                }

                for (url in embedUrls) {
                    val embedResults = scrapeEmbedPage(url, title, year, season, episode)
                    results.addAll(embedResults)
                }

                // Try search variations
                for (term in searchTerms) {
                    val searchUrl = "$baseUrl/search?q=${URLEncoder.encode(term, "UTF-8")}"
                    val searchResults = scrapeSearchResults(searchUrl, title, year, domain, season, episode)
                    results.addAll(searchResults)
                }

                // Try alternative endpoints
                val altUrls = listOf(
                    "$baseUrl/v2/embed/tv/$tmdbId/$season/$episode",
                    "$baseUrl/tv/$tmdbId/$season/$episode",
                    "$baseUrl/watch/tv/$tmdbId/$season/$episode"
                )

                for (url in altUrls) {
                    val altResults = scrapeEmbedPage(url, title, year, season, episode)
                    results.addAll(altResults)
                }

                // Same stopping rule as the movie path: the first domain that leaves any result
                // ends the domain loop.
                if (results.isNotEmpty()) break

            } catch (e: Exception) {
                Log.e(TAG, "Error scraping VidSrc domain $domain for TV", e)
            }
        }

        Log.d(TAG, "VidSrc scraper found ${results.size} sources for episode: $title S${season}E${episode}")
        return@withContext results.distinctBy { it.link }
    }

    /**
     * Episode-style names are used only when both season and episode are non-null. Otherwise the
     * movie naming with the year applies. An unreachable page (fetchContent returns null) gives an
     * empty list.
     */
    private suspend fun scrapeEmbedPage(
        url: String, 
        title: String, 
        year: String?, 
        season: Int? = null, 
        episode: Int? = null
    ): List<ScraperSource> {
        val results = mutableListOf<ScraperSource>()
        
        try {
            val html = fetchContent(url) ?: return results

            // Extract server list
            val serverPatterns = listOf(
                "<div[^>]*class=\"[^\"]*server[^\"]*\"[^>]*data-hash=\"([^\"]+)\"[^>]*>\\s*<span[^>]*>([^<]+)</span>",
                "<li[^>]*data-hash=\"([^\"]+)\"[^>]*>\\s*<span[^>]*>([^<]+)</span>",
                "<button[^>]*data-hash=\"([^\"]+)\"[^>]*>([^<]+)</button>",
                "data-hash=\"([^\"]+)\"[^>]*>[^<]*<span[^>]*>([^<]+)</span>"
            )

            for (pattern in serverPatterns) {
                // The patterns run independently over the whole page, and the last one overlaps
                // the others. So one tag can yield the same hash several times and trigger
                // repeated endpoint requests. Duplicate links are only dropped by the caller's
                // distinctBy.
                val serverMatcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE or Pattern.DOTALL).matcher(html)

                while (serverMatcher.find()) {
                    val serverHash = serverMatcher.group(1) ?: continue
                    val serverName = serverMatcher.group(2)?.trim() ?: continue

                    Log.d(TAG, "Found server: $serverName (Hash: $serverHash)")
                    // The page URL is passed both as the base, whose host selects the ajax
                    // endpoints, and as the Referer.
                    val sources = getServerSources(url, serverHash, url)

                    for (source in sources) {
                        // For example, title "Show", season 3, episode 7, server "Alpha" gives
                        // "Show S03E07 - VidSrc (Alpha)". A movie with no year gives "Show
                        // (Unknown) - VidSrc (Alpha)".
                        val sourceName = if (season != null && episode != null) {
                            "$title S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')} - VidSrc ($serverName)"
                        } else {
                            "$title (${year ?: "Unknown"}) - VidSrc ($serverName)"
                        }

                        // The Triple's link and quality fill the second and third arguments, and
                        // its flag fills the fifth. When the flag is true, the host recorded is
                        // the embed page's host rather than the file URL's host.
                        results.add(
                            ScraperSource(
                                sourceName,
                                source.first,
                                source.second,
                                "vidsrc_$serverName",
                                source.third,
                                "Unknown",
                                if (source.third) extractHost(url) else extractHost(source.first)
                            )
                        )
                    }
                }
            }

            // Try direct video patterns on the page
            val directPatterns = listOf(
                "<iframe[^>]+src=[\"']([^\"']+)[\"'][^>]*>",
                "<source[^>]+src=[\"']([^\"']+)[\"'][^>]*type=[\"']video/mp4[\"']",
                "[\"']file[\"']\\s*:\\s*[\"']([^\"']+\\.(?:mp4|m3u8|mkv))[\"']",
                "src\\s*:\\s*[\"']([^\"']+\\.(?:mp4|m3u8|mkv))[\"']"
            )

            // Unlike the server patterns, these are compiled without DOTALL. The iframe pattern
            // accepts any src, so typical embed iframes are added with isDirect false.
            for (pattern in directPatterns) {
                val matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(html)
                while (matcher.find()) {
                    val sourceUrl = matcher.group(1) ?: continue
                    // The check uses contains, so a URL mentioning either string anywhere is
                    // skipped, not only one that starts with it.
                    if (!sourceUrl.contains("about:blank") && !sourceUrl.contains("data:")) {
                        // "//host/a.m3u8" gains "https:". A root-relative "/e/1" is prefixed with
                        // the page's scheme and host. Any other value, including page-relative
                        // paths, is kept unchanged.
                        val fullUrl = when {
                            sourceUrl.startsWith("//") -> "https:$sourceUrl"
                            sourceUrl.startsWith("/") -> "${extractBaseUrl(url)}$sourceUrl"
                            else -> sourceUrl
                        }

                        // Tested on the raw match, so an extension appearing anywhere, even in a
                        // query string, marks the source as direct.
                        val isDirect = sourceUrl.contains(".mp4") || sourceUrl.contains(".m3u8") || sourceUrl.contains(".mkv")

                        val sourceName = if (season != null && episode != null) {
                            "$title S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')} - VidSrc"
                        } else {
                            "$title (${year ?: "Unknown"}) - VidSrc"
                        }

                        // Every inline match gets the fixed quality "720", whatever the real
                        // stream offers.
                        results.add(
                            ScraperSource(
                                sourceName,
                                fullUrl,
                                "720",
                                "vidsrc",
                                isDirect,
                                "Unknown",
                                extractHost(fullUrl)
                            )
                        )
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error scraping embed page: $url", e)
        }

        return results
    }

    /**
     * Each link found on the search page is fed back into scrapeEmbedPage with the same title,
     * year and episode. The result therefore merges the results of every linked page.
     */
    private suspend fun scrapeSearchResults(
        searchUrl: String,
        title: String,
        year: String?,
        domain: String,
        season: Int? = null,
        episode: Int? = null
    ): List<ScraperSource> {
        val results = mutableListOf<ScraperSource>()
        
        try {
            val html = fetchContent(searchUrl) ?: return results

            // Extract movie/TV show links
            val linkPatterns = listOf(
                "<a[^>]+href=[\"']([^\"']+)[\"'][^>]*>.*?${Pattern.quote(title.take(10))}",
                "href=[\"']([^\"']+/(?:movie|tv)/[^\"']+)[\"']",
                "<div[^>]*class=\"[^\"]*result[^\"]*\"[^>]*>.*?href=[\"']([^\"']+)[\"']"
            )

            for (pattern in linkPatterns) {
                val matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE or Pattern.DOTALL).matcher(html)
                while (matcher.find()) {
                    // Every match costs a full page fetch plus that page's server requests. A link
                    // matched by more than one pattern is fetched again.
                    val link = matcher.group(1) ?: continue
                    val fullUrl = when {
                        link.startsWith("//") -> "https:$link"
                        link.startsWith("/") -> "https://$domain$link"
                        else -> link
                    }

                    // Scrape each found link
                    val linkResults = scrapeEmbedPage(fullUrl, title, year, season, episode)
                    results.addAll(linkResults)
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error scraping search results: $searchUrl", e)
        }

        return results
    }

    /**
     * Each Triple holds a link, a quality with every "p" removed, and a flag. The flag is true for
     * "file" entries from a sources array and false for a bare "url" field. Endpoints are tried in
     * order until one yields something.
     */
    private suspend fun getServerSources(
        baseUrl: String,
        serverHash: String,
        referer: String
    ): List<Triple<String, String, Boolean>> {
        val sources = mutableListOf<Triple<String, String, Boolean>>()

        try {
            val domain = extractHost(baseUrl)
            val sourceUrls = listOf(
                "https://$domain/ajax/embed/episode/$serverHash/sources",
                "https://$domain/ajax/sources/$serverHash",
                "https://$domain/api/source/$serverHash"
            )

            for (sourceUrl in sourceUrls) {
                try {
                    // The headers present the call as an XMLHttpRequest coming from the embed page
                    // and ask for JSON first.
                    val headers = mapOf(
                        "X-Requested-With" to "XMLHttpRequest",
                        "Referer" to referer,
                        "Accept" to "application/json, text/javascript, */*; q=0.01"
                    )

                    // A null fetch moves on to the next endpoint. A non-JSON body makes JSONObject
                    // throw, which the inner catch logs before moving on as well.
                    val response = fetchContent(sourceUrl, headers) ?: continue
                    val json = JSONObject(response)

                    // Try different response formats
                    if (json.has("result")) {
                        val result = json.getJSONObject("result")
                        if (result.has("sources")) {
                            val sourcesArray = result.getJSONArray("sources")
                            for (i in 0 until sourcesArray.length()) {
                                val source = sourcesArray.getJSONObject(i)
                                if (source.has("file")) {
                                    val file = source.getString("file")
                                    // A missing label defaults to "720p". replace then strips
                                    // every "p", so "1080p" becomes "1080".
                                    val label = if (source.has("label")) source.getString("label") else "720p"
                                    val quality = label.replace("p", "")
                                    sources.add(Triple(file, quality, true))
                                }
                            }
                        }
                        if (result.has("url")) {
                            sources.add(Triple(result.getString("url"), "720", false))
                        }
                    }

                    if (json.has("sources")) {
                        val sourcesArray = json.getJSONArray("sources")
                        for (i in 0 until sourcesArray.length()) {
                            val source = sourcesArray.getJSONObject(i)
                            if (source.has("file")) {
                                val file = source.getString("file")
                                val label = if (source.has("label")) source.getString("label") else "720p"
                                val quality = label.replace("p", "")
                                sources.add(Triple(file, quality, true))
                            }
                        }
                    }

                    if (json.has("url")) {
                        sources.add(Triple(json.getString("url"), "720", false))
                    }

                    // Stops after the first endpoint that produced entries. If parsing throws
                    // after some entries were added, this line is skipped and the next endpoint's
                    // entries are appended too.
                    if (sources.isNotEmpty()) break

                } catch (e: Exception) {
                    Log.e(TAG, "Error with source URL: $sourceUrl", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting server sources", e)
        }
        
        return sources
    }

    /**
     * Removes every character outside ASCII letters, digits and whitespace, including accented
     * letters. Only the ends are trimmed. "Foo-Bar: Baz" becomes "FooBar Baz", with year variants
     * "FooBar Baz <year>" and "FooBar Baz (<year>)", then "FooBar+Baz" and "FooBar.Baz".
     */
    private fun generateSearchTerms(title: String, year: String?): List<String> {
        val terms = mutableListOf<String>()
        
        // Clean title for search
        val cleanTitle = title.replace(Regex("[^a-zA-Z0-9\\s]"), "").trim()
        
        // Basic search
        terms.add(cleanTitle)
        
        // With year
        if (year != null) {
            terms.add("$cleanTitle $year")
            terms.add("$cleanTitle ($year)")
        }
        
        // Different formatting
        terms.add(cleanTitle.replace(" ", "+"))
        // For a one-word title, the '+' and '.' variants equal the plain term and are removed by
        // distinct below.
        terms.add(cleanTitle.replace(" ", "."))
        
        return terms.distinct()
    }

    private fun generateTvSearchTerms(title: String, season: Int, episode: Int): List<String> {
        val terms = mutableListOf<String>()
        
        // Clean title for search
        val cleanTitle = title.replace(Regex("[^a-zA-Z0-9\\s]"), "").trim()
        // Season 1, episode 5 gives "S01E05", "S1E5", "season 1 episode 5" and "1x5". For season
        // 12, episode 10, the padded and unpadded forms match, so distinct keeps only one.
        val s = season.toString().padStart(2, '0')
        val e = episode.toString().padStart(2, '0')
        
        // Different formats
        terms.add("$cleanTitle S${s}E${e}")
        terms.add("$cleanTitle S${season}E$episode")
        terms.add("$cleanTitle season $season episode $episode")
        terms.add("$cleanTitle ${season}x$episode")
        
        return terms.distinct()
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

    private fun extractBaseUrl(url: String): String {
        return try {
            val pattern = Pattern.compile("(https?://[^/]+)")
            val matcher = pattern.matcher(url)
            if (matcher.find()) {
                matcher.group(1) ?: ""
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }
}
