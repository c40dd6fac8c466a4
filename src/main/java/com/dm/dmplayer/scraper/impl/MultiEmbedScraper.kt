/*
 * Collects candidate stream links for a movie or TV episode by visiting a fixed list of embed
 * sites one after another and pulling links out of the HTML they return. doScrapeMovie and
 * doScrapeEpisode run on the IO dispatcher and share one path: scrapeProvider builds candidate
 * page URLs with generateProviderUrls, downloads them with the inherited fetchContent, and hands
 * each page to extractSourcesFromHtml. That extractor reads iframe sources, server entries and
 * direct media file URLs. Server entries that are not full URLs are resolved through the ajax
 * calls in resolveServer. Each source is labelled with formatTitle and extractHost, and the
 * results from all providers are merged and de-duplicated by link, keeping the first occurrence.
 */
package com.dm.dmplayer.scraper.impl

import android.util.Log
import com.dm.dmplayer.scraper.BaseContentScraper
import com.dm.dmplayer.scraper.ScraperSource
import java.net.URL
import java.util.regex.Pattern
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Multi-provider embed scraper for Movies and TV Shows, supports multiple embed providers
 */
class MultiEmbedScraper : BaseContentScraper() {

    override val id: String = "multiembed"
    override val name: String = "MultiEmbed"

    override val supportsMovies: Boolean = true
    override val supportsTV: Boolean = true
    override val requiresPremium: Boolean = false

    /**
     * The order sets both the request order and which copy survives the final distinctBy when two
     * providers give the same link. Each entry must match a branch in generateProviderUrls, or it
     * yields no URLs and so no sources.
     */
    private val providers = listOf(
        "vidsrc.to",
        "vidsrc.me",
        "2embed.org",
        "embedrise.com",
        "seapi.link",
        "multiembed.mov",
        "embed.su",
        "dbgo.fun"
    )

    /**
     * Providers are scraped one at a time, not in parallel, so the total time is the sum of every
     * provider's requests.
     */
    override suspend fun doScrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        val sources = mutableListOf<ScraperSource>()

        for (provider in providers) {
            try {
                val providerSources = scrapeProvider(provider, title, tmdbId, imdbId, year)
                sources.addAll(providerSources)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of moving on to the next
                // provider; the general catch below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error with provider $provider", e)
            }
        }

        // The logged count is taken before duplicates are removed, so it can be larger than the
        // size of the returned list.
        Log.d(TAG, "MultiEmbed found ${sources.size} sources for movie: $title")
        // distinctBy keeps the first source for each link, so earlier providers, and earlier
        // passes within one page, win.
        sources.distinctBy { it.link }
    }

    /**
     * Same flow as doScrapeMovie, but season and episode are passed on so that every provider
     * builds TV URLs and every title gets an SxxEyy tag.
     */
    override suspend fun doScrapeEpisode(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?,
        season: Int,
        episode: Int
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        val sources = mutableListOf<ScraperSource>()

        for (provider in providers) {
            try {
                val providerSources = scrapeProvider(provider, title, tmdbId, imdbId, year, season, episode)
                sources.addAll(providerSources)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error with provider $provider for TV", e)
            }
        }

        Log.d(TAG, "MultiEmbed found ${sources.size} sources for episode: $title S${season}E${episode}")
        sources.distinctBy { it.link }
    }

    /**
     * Season and episode default to null, and every check below needs both to be non-null for the
     * TV branch, so passing only one of them gives movie URLs. Errors are caught here, so a
     * failing provider returns whatever it had collected so far instead of aborting the caller's
     * loop.
     */
    private suspend fun scrapeProvider(
        provider: String,
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?,
        season: Int? = null,
        episode: Int? = null
    ): List<ScraperSource> {
        val sources = mutableListOf<ScraperSource>()

        try {
            val embedUrls = generateProviderUrls(provider, tmdbId, imdbId, season, episode)

            for (embedUrl in embedUrls) {
                // A null page is skipped and the next candidate URL is tried.
                val html = fetchContent(embedUrl)
                if (html != null) {
                    val extractedSources = extractSourcesFromHtml(html, embedUrl, provider, title, year, season, episode)
                    sources.addAll(extractedSources)

                    if (extractedSources.isNotEmpty()) {
                        break // Found sources, no need to try other URLs for this provider
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error scraping provider $provider", e)
        }

        return sources
    }

    private fun generateProviderUrls(
        provider: String,
        tmdbId: String,
        imdbId: String?,
        season: Int? = null,
        episode: Int? = null
    ): List<String> {
        val urls = mutableListOf<String>()

        when (provider) {
            "vidsrc.to", "vidsrc.me" -> {
                if (season != null && episode != null) {
                    urls.add("https://$provider/embed/tv/$tmdbId/$season/$episode")
                    if (imdbId != null) {
                        urls.add("https://$provider/embed/tv/$imdbId/$season/$episode")
                    }
                } else {
                    urls.add("https://$provider/embed/movie/$tmdbId")
                    if (imdbId != null) {
                        urls.add("https://$provider/embed/movie/$imdbId")
                    }
                }
            }
            "2embed.org", "embedrise.com" -> {
                if (season != null && episode != null) {
                    urls.add("https://$provider/embed/tv?tmdb=$tmdbId&sea=$season&epi=$episode")
                    urls.add("https://$provider/embed/tv/$tmdbId/$season/$episode")
                } else {
                    urls.add("https://$provider/embed/movie?tmdb=$tmdbId")
                    urls.add("https://$provider/embed/movie/$tmdbId")
                }
            }
            "seapi.link", "multiembed.mov" -> {
                if (season != null && episode != null) {
                    urls.add("https://$provider/embed/tv?tmdb=$tmdbId&sea=$season&epi=$episode")
                } else {
                    urls.add("https://$provider/embed/movie?tmdb=$tmdbId")
                }
            }
            "embed.su" -> {
                if (season != null && episode != null) {
                    urls.add("https://$provider/embed/tv/$tmdbId/$season/$episode")
                } else {
                    urls.add("https://$provider/embed/movie/$tmdbId")
                }
            }
            "dbgo.fun" -> {
                if (season != null && episode != null) {
                    urls.add("https://$provider/tv/$tmdbId-$season-$episode")
                } else {
                    urls.add("https://$provider/movie/$tmdbId")
                }
            }
        }

        return urls
    }

    /**
     * Makes three passes over the same HTML in a fixed order: iframes, server entries, then direct
     * media URLs. The first two passes give embed pages with isDirect false; only the last pass
     * marks sources isDirect true.
     */
    private suspend fun extractSourcesFromHtml(
        html: String,
        url: String,
        provider: String,
        title: String,
        year: String?,
        season: Int? = null,
        episode: Int? = null
    ): List<ScraperSource> {
        val sources = mutableListOf<ScraperSource>()

        // Extract iframe sources
        val iframePattern = Pattern.compile("<iframe[^>]+src=[\"']([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE)
        val iframeMatcher = iframePattern.matcher(html)

        while (iframeMatcher.find()) {
            val iframeSrc = iframeMatcher.group(1) ?: continue
            // Any src that contains these substrings anywhere is dropped, not only one that starts
            // with them.
            if (iframeSrc.contains("about:blank") || iframeSrc.contains("data:")) continue

            val fullUrl = when {
                iframeSrc.startsWith("//") -> "https:$iframeSrc"
                iframeSrc.startsWith("/") -> "https://${extractHost(url)}$iframeSrc"
                else -> iframeSrc
            }

            val host = extractHost(fullUrl)
            // The iframe's host takes the place of a server name in the title.
            val formattedTitle = formatTitle(title, year, season, episode, provider, host)

            sources.add(
                ScraperSource(
                    title = formattedTitle,
                    link = fullUrl,
                    quality = "720",
                    source = "multiembed_$provider",
                    isDirect = false,
                    size = "Unknown",
                    host = host
                )
            )
        }

        // Extract server hashes/IDs
        val serverPatterns = listOf(
            "<(?:div|li|button)[^>]*data-(?:hash|id|src)=[\"']([^\"']+)[\"'][^>]*>.*?([^<]+)</",
            "<a[^>]*href=[\"']([^\"']+)[\"'][^>]*class=\"[^\"]*server[^\"]*\"[^>]*>([^<]+)</a>"
        )

        // DOTALL lets the first pattern's lazy .*? cross line breaks between the data attribute
        // and the label text. Group 1 holds the id or link, and group 2 the visible name.
        for (pattern in serverPatterns) {
            val serverMatcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE or Pattern.DOTALL).matcher(html)
            while (serverMatcher.find()) {
                val serverHash = serverMatcher.group(1) ?: continue
                val serverName = serverMatcher.group(2)?.trim() ?: continue

                // Values that already start with http are used as they are. Any other value costs
                // up to four network requests in resolveServer, and entries it cannot resolve are
                // dropped.
                val resolvedLink = if (serverHash.startsWith("http")) serverHash else resolveServer(url, serverHash, provider)
                if (resolvedLink != null) {
                    val formattedTitle = formatTitle(title, year, season, episode, provider, serverName)
                    sources.add(
                        ScraperSource(
                            title = formattedTitle,
                            link = resolvedLink,
                            quality = "720",
                            source = "multiembed_$provider",
                            isDirect = false,
                            size = "Unknown",
                            host = extractHost(resolvedLink)
                        )
                    )
                }
            }
        }

        // Look for direct video URLs
        val videoPatterns = listOf(
            "<source[^>]+src=[\"']([^\"']+)[\"'][^>]*type=[\"']video/mp4[\"']",
            "[\"']file[\"']\\s*:\\s*[\"']([^\"']+\\.(?:mp4|m3u8|mkv))[\"']",
            "src\\s*:\\s*[\"']([^\"']+\\.(?:mp4|m3u8|mkv))[\"']",
            "video[^>]*src=[\"']([^\"']+)[\"']"
        )

        for (pattern in videoPatterns) {
            // The same URL can match several patterns. Those repeats are removed by the caller's
            // distinctBy on link. Direct sources carry no host.
            val matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(html)
            while (matcher.find()) {
                val videoUrl = matcher.group(1) ?: continue
                // Same relative-to-absolute rule as in the iframe pass.
                val fullUrl = when {
                    videoUrl.startsWith("//") -> "https:$videoUrl"
                    videoUrl.startsWith("/") -> "https://${extractHost(url)}$videoUrl"
                    else -> videoUrl
                }

                val formattedTitle = formatTitle(title, year, season, episode, provider, "Direct")
                sources.add(
                    ScraperSource(
                        title = formattedTitle,
                        link = fullUrl,
                        quality = "720",
                        source = "multiembed_$provider",
                        isDirect = true,
                        size = "Unknown"
                    )
                )
            }
        }

        return sources
    }

    /**
     * Tries four ajax endpoints on the page's own host, in order, and returns the first link
     * found; null means none of them answered with a usable link. Each request carries the embed
     * page URL as Referer.
     */
    private suspend fun resolveServer(baseUrl: String, serverHash: String, provider: String): String? {
        try {
            val domain = extractHost(baseUrl)
            val ajaxUrls = listOf(
                "https://$domain/ajax/embed/episode/$serverHash/sources",
                "https://$domain/ajax/embed/play",
                "https://$domain/ajax/sources/$serverHash",
                "https://$domain/api/source/$serverHash"
            )

            for (ajaxUrl in ajaxUrls) {
                val headers = mapOf(
                    "X-Requested-With" to "XMLHttpRequest",
                    "Referer" to baseUrl
                )

                // Only the /play endpoint is sent as a POST with the form body id=<hash>; the
                // others are GET requests with the hash in the path.
                val postData = if (ajaxUrl.contains("/play")) "id=$serverHash" else null
                val response = if (postData != null) {
                    postContent(ajaxUrl, postData, headers)
                } else {
                    fetchContent(ajaxUrl, headers)
                }

                if (response != null) {
                    try {
                        val json = JSONObject(response)
                        val possibleKeys = listOf("link", "url", "file", "source")

                        // Top-level keys are checked in the order link, url, file, source, so
                        // {"url":"a","file":"b"} returns a.
                        for (key in possibleKeys) {
                            if (json.has(key)) {
                                return json.getString(key)
                            }
                        }

                        // Falls back to the same keys inside a nested result object. If result is
                        // not an object, getJSONObject throws and the iframe search below runs
                        // instead.
                        if (json.has("result")) {
                            val result = json.getJSONObject("result")
                            for (key in possibleKeys) {
                                if (result.has(key)) {
                                    return result.getString(key)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Try to extract iframe src from response
                        val iframePattern = Pattern.compile("<iframe[^>]+src=[\"']([^\"']+)[\"']")
                        val iframeMatcher = iframePattern.matcher(response)
                        // Only the first iframe in the response is used.
                        if (iframeMatcher.find()) {
                            // The iframe src is made absolute against the endpoint that answered.
                            return URL(URL(ajaxUrl), iframeMatcher.group(1)).toString()
                        }
                    }
                }
            }

            // Reached when every endpoint failed, returned null, or returned content with none of
            // the keys and no iframe.
            return null
        } catch (e: Exception) {
            Log.e(TAG, "Error resolving server", e)
            return null
        }
    }

    /**
     * Season 1, episode 5 of Show from embed.su with server X gives "Show S01E05 - embed.su (X)".
     * A movie with no year gives "Show (Unknown) - embed.su (X)". padStart only pads, so episode
     * 123 stays 123.
     */
    private fun formatTitle(
        title: String,
        year: String?,
        season: Int?,
        episode: Int?,
        provider: String,
        serverName: String?
    ): String {
        return if (season != null && episode != null) {
            val formattedSeason = season.toString().padStart(2, '0')
            val formattedEpisode = episode.toString().padStart(2, '0')
            "$title S${formattedSeason}E${formattedEpisode} - $provider ($serverName)"
        } else {
            "$title (${year ?: "Unknown"}) - $provider ($serverName)"
        }
    }

    private fun extractHost(url: String): String {
        return try {
            val pattern = Pattern.compile("https?://(?:www\\.)?([^/]+)")
            val matcher = pattern.matcher(url)
            if (matcher.find()) {
                matcher.group(1) ?: "unknown"
            } else "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    companion object {
        private const val TAG = "MultiEmbedScraper"
    }
}
