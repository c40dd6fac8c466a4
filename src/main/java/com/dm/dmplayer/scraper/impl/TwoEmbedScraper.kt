/*
 * Scrapes a fixed list of mirror domains for a movie or TV episode: it fetches each domain's
 * candidate embed pages, pulls player URLs out of the HTML with regular expressions and wraps each
 * one in a ScraperSource. Domains are tried in list order, and results from every domain pile up
 * in one list. The break after each page only ends that domain's URL loop, so once any source
 * exists, each later domain stops after its first page that fetches. Errors are logged per domain,
 * so one failing domain does not stop the others.
 */
package com.dm.dmplayer.scraper.impl

import android.util.Log
import com.dm.dmplayer.scraper.BaseContentScraper
import com.dm.dmplayer.scraper.ScraperSource
import java.util.regex.Pattern
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TwoEmbedScraper : BaseContentScraper() {
    
    override val id = "twoembed"
    override val name = "2embed"
    override val supportsMovies = true
    override val supportsTV = true
    override val requiresPremium = false
    
    /**
     * Relative links are resolved against whichever of these domains is being tried, so the order
     * here also sets which mirror the first results point at.
     */
    private val domains = listOf(
        "2embed.org",
        "2embed.cc",
        "www.2embed.to"
    )
    
    override suspend fun doScrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        val sources = mutableListOf<ScraperSource>()
        
        for (domain in domains) {
            try {
                Log.d(TAG, "Trying 2embed domain: $domain")
                
                // There are two TMDB-based URLs per domain, plus an IMDB one only when imdbId is
                // neither null nor empty, so each domain has two or three pages to try.
                val embedUrls = mutableListOf(
                    "https://$domain/embed/tmdb/movie?id=$tmdbId",
                    "https://$domain/embed/movie/$tmdbId"
                )
                if (!imdbId.isNullOrEmpty()) {
                    embedUrls.add("https://$domain/embed/imdb/movie?id=$imdbId")
                }
                
                for (url in embedUrls) {
                    // A null fetch result skips just this URL, and the next candidate is tried.
                    val html = fetchContent(url) ?: continue
                    
                    // The captured value stops at the first quote of either kind, so src="a'b"
                    // yields only a.
                    val iframePattern = Pattern.compile("<iframe[^>]+src=[\"']([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE)
                    val iframeMatcher = iframePattern.matcher(html)
                    while (iframeMatcher.find()) {
                        var iframeUrl = iframeMatcher.group(1) ?: continue
                        // Both checks match anywhere in the URL, so a query string holding "data:"
                        // also drops the iframe.
                        if (iframeUrl.contains("about:blank") || iframeUrl.contains("data:")) continue
                        
                        if (iframeUrl.startsWith("//")) iframeUrl = "https:$iframeUrl"
                        else if (iframeUrl.startsWith("/")) iframeUrl = "https://$domain$iframeUrl"
                        
                        // Nothing removes duplicates, so the same iframe found on two pages or two
                        // domains is added twice with the same id.
                        val host = extractHost(iframeUrl)
                        sources.add(
                            ScraperSource(
                                "$title (${year ?: "Unknown"}) - 2embed ($host)",
                                iframeUrl,
                                "720",
                                "twoembed_$host",
                                false,
                                "Unknown",
                                host
                            )
                        )
                    }
                    
                    // Server links are only kept when they point at embed or stream pages
                    val serverPattern = Pattern.compile("<a[^>]+href=[\"']([^\"']+)[\"'][^>]*>([^<]+)</a>", Pattern.CASE_INSENSITIVE)
                    val serverMatcher = serverPattern.matcher(html)
                    // The link text may not contain "<", so anchors that wrap nested tags such as
                    // <span> never match.
                    while (serverMatcher.find()) {
                        val href = serverMatcher.group(1) ?: continue
                        val serverName = serverMatcher.group(2)?.trim() ?: continue
                        
                        // This is a substring match on the href past the site's own domain (whose
                        // name holds "embed"), query included, so "/embed/..." and "?stream=1" both qualify.
                        if (href.substringAfter(domain.removePrefix("www.")).let { it.contains("embed") || it.contains("stream") }) {
                            // The same scheme and root-relative resolution as for iframes applies
                            // here, but without the about:blank and data: filters.
                            val fullUrl = if (href.startsWith("//")) "https:$href" else if (href.startsWith("/")) "https://$domain$href" else href
                            sources.add(
                                ScraperSource(
                                    "$title (${year ?: "Unknown"}) - 2embed ($serverName)",
                                    fullUrl,
                                    "720",
                                    "twoembed_$serverName",
                                    false,
                                    "Unknown",
                                    extractHost(fullUrl)
                                )
                            )
                        }
                    }
                    
                    // Checks the shared list, not just this page's finds, so a domain tried after
                    // earlier successes stops after its first fetched page even if that page added
                    // nothing.
                    if (sources.isNotEmpty()) break
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error scraping 2embed domain $domain", e)
            }
        }
        
        Log.d(TAG, "2embed found ${sources.size} sources")
        sources
    }
    
    /**
     * Follows the movie flow, with season and episode in the URLs and an SxE label without the
     * year, but only iframes are read here; anchor links are not scanned.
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
        
        for (domain in domains) {
            try {
                Log.d(TAG, "Trying 2embed domain: $domain for TV")
                
                val embedUrls = mutableListOf(
                    "https://$domain/embed/tmdb/tv?id=$tmdbId&s=$season&e=$episode",
                    "https://$domain/embed/tv/$tmdbId/$season/$episode"
                )
                if (!imdbId.isNullOrEmpty()) {
                    embedUrls.add("https://$domain/embed/imdb/tv?id=$imdbId&s=$season&e=$episode")
                }
                
                for (url in embedUrls) {
                    val html = fetchContent(url) ?: continue
                    
                    val iframePattern = Pattern.compile("<iframe[^>]+src=[\"']([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE)
                    val iframeMatcher = iframePattern.matcher(html)
                    while (iframeMatcher.find()) {
                        var iframeUrl = iframeMatcher.group(1) ?: continue
                        if (iframeUrl.contains("about:blank") || iframeUrl.contains("data:")) continue
                        
                        if (iframeUrl.startsWith("//")) iframeUrl = "https:$iframeUrl"
                        else if (iframeUrl.startsWith("/")) iframeUrl = "https://$domain$iframeUrl"
                        
                        val host = extractHost(iframeUrl)
                        sources.add(
                            ScraperSource(
                                "$title S${season}E$episode - 2embed ($host)",
                                iframeUrl,
                                "720",
                                "twoembed_$host",
                                false,
                                "Unknown",
                                host
                            )
                        )
                    }
                    
                    // As in the movie path, this relies on the list being shared across domains.
                    if (sources.isNotEmpty()) break
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error scraping 2embed domain $domain for TV", e)
            }
        }
        
        Log.d(TAG, "2embed TV found ${sources.size} sources")
        sources
    }
    
    private fun extractHost(url: String): String {
        return try {
            val pattern = Pattern.compile("https?://(?:www\\.)?([^/]+)")
            val matcher = pattern.matcher(url)
            if (matcher.find()) matcher.group(1) ?: "unknown"
            else "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }
    
    companion object {
        private const val TAG = "TwoEmbedScraper"
    }
}
