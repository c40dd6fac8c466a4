/*
 * Finds playable links for a movie or a TV episode by scraping HTML pages from a fixed list of
 * mirror domains. Each scrape method walks the domains in order. It fetches a search page and
 * pulls candidate page links out with regular expressions, or builds guessed slug URLs when none
 * match. It then fetches those pages and turns iframe embeds and video-file links into
 * ScraperSource entries. The episode path adds one more hop, from show page to episode page,
 * before the same extraction, and each call stops at the first domain that contributed anything.
 */
package com.dm.dmplayer.scraper.impl

import android.util.Log
import com.dm.dmplayer.scraper.BaseContentScraper
import com.dm.dmplayer.scraper.ScraperSource
import java.net.URLEncoder
import java.util.regex.Pattern
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both scrape methods share the domains list, plus fetchContent, isValidVideoUrl and TAG from
 * BaseContentScraper, and every source they emit is marked non-premium.
 */
class LookMovieScraper : BaseContentScraper() {
    override val id: String = "lookmovie"
    override val name: String = "LookMovie"
    override val supportsMovies: Boolean = true
    override val supportsTV: Boolean = true
    override val requiresPremium: Boolean = false
    
    // LookMovie domains, tried in order
    private val domains = listOf(
        "lookmovie2.to",
        "lookmovie.ag",
        "lookmovie.studio"
    )

    override suspend fun doScrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        // Holds results for the whole call. An exception thrown after some entries were added
        // skips the break check below, so the next domain is still tried and its entries are
        // appended to the same list.
        val sources = mutableListOf<ScraperSource>()
        
        // Try each LookMovie domain
        for (domain in domains) {
            try {
                Log.d(TAG, "Trying LookMovie domain: $domain for movie: $title")
                
                val baseUrl = "https://$domain"
                
                // Search for the movie
                val searchQuery = URLEncoder.encode(title, "UTF-8")
                // URLEncoder does form encoding, so spaces become '+', e.g. "The Matrix" gives
                // q=The+Matrix.
                val searchUrl = "$baseUrl/movies/search/?q=$searchQuery"
                
                Log.d(TAG, "Searching: $searchUrl")
                // A null fetch result moves on to the next domain without logging an error.
                val html = fetchContent(searchUrl) ?: continue
                
                // Parse movie link from search results
                val moviePattern = Pattern.compile(
                    "href=[\"']([^\"']*movie[^\"']*)[\"'][^>]*>(?:(?!</a>).)*?${Pattern.quote(title)}",
                    Pattern.CASE_INSENSITIVE
                )
                
                // The pattern captures an href containing "movie" only when the literal title,
                // quoted and case-insensitive, follows it before the next </a>. The (?!</a>) step
                // keeps a match from running into another link, and without DOTALL the title must
                // sit on the same line as the href.
                val matcher = moviePattern.matcher(html)
                val movieUrls = mutableListOf<String>()
                
                while (matcher.find()) {
                    val url = matcher.group(1)
                    if (url != null) {
                        // Only links beginning with '/' are made absolute, e.g. /movies/view/x
                        // becomes baseUrl + /movies/view/x. Any other value is kept as written.
                        movieUrls.add(if (url.startsWith("/")) baseUrl + url else url)
                    }
                }
                
                // The slug keeps letters, digits and whitespace, then collapses whitespace runs to
                // '-', e.g. "Spider-Man: No Way Home" with year 2021 gives
                // spiderman-no-way-home-2021.
                if (movieUrls.isEmpty()) {
                    // Try direct movie URL construction
                    val movieSlug = title.lowercase()
                        .replace("[^a-z0-9\\s]".toRegex(), "")
                        .replace("\\s+".toRegex(), "-")
                    // A null year adds no suffix, so the guessed URLs end at the bare slug.
                    val yearSuffix = if (year != null) "-$year" else ""
                    movieUrls.add("$baseUrl/movies/view/$movieSlug$yearSuffix")
                    movieUrls.add("$baseUrl/movie/$movieSlug$yearSuffix")
                }
                
                // Try to extract streams from each movie URL
                for (movieUrl in movieUrls.take(3)) {
                    // Only the first three candidates are visited, so one domain costs at most
                    // four fetches: the search plus three pages.
                    Log.d(TAG, "Checking movie page: $movieUrl")
                    val movieHtml = fetchContent(movieUrl) ?: continue
                    
                    // Look for iframe embeds
                    val iframePattern = Pattern.compile(
                        "<iframe[^>]+src=[\"']([^\"']+)[\"'][^>]*>",
                        Pattern.CASE_INSENSITIVE
                    )
                    
                    // Every iframe src on the page becomes a non-direct source. There is no
                    // de-duplication, so an embed that appears twice yields two entries.
                    val iframeMatcher = iframePattern.matcher(movieHtml)
                    while (iframeMatcher.find()) {
                        var iframeUrl = iframeMatcher.group(1) ?: continue
                        // Frames whose src contains about:blank are skipped.
                        if (iframeUrl.contains("about:blank")) continue
                        
                        // Protocol-relative values such as //host/embed get https: prepended, and
                        // root-relative values get the domain's base URL. Anything else, including
                        // absolute URLs, is used unchanged.
                        if (iframeUrl.startsWith("//")) {
                            iframeUrl = "https:$iframeUrl"
                        } else if (iframeUrl.startsWith("/")) {
                            iframeUrl = baseUrl + iframeUrl
                        }
                        
                        Log.d(TAG, "Found LookMovie iframe: $iframeUrl")
                        // A null year shows as Unknown, e.g. "Heat (Unknown) - LookMovie".
                        sources.add(
                            ScraperSource(
                                title = "$title (${year ?: "Unknown"}) - LookMovie",
                                link = iframeUrl,
                                quality = "HD",
                                host = "lookmovie",
                                isDirect = false,
                                size = "Unknown",
                                source = domain,
                                isPremium = false
                            )
                        )
                    }
                    
                    // Look for direct video URLs
                    val videoPattern = Pattern.compile(
                        "(?:src|href)=[\"']([^\"']*\\.(?:mp4|mkv|avi|webm|m3u8))[\"']",
                        Pattern.CASE_INSENSITIVE
                    )
                    
                    // The extension must sit right before the closing quote, so a value such as
                    // v.m3u8?token=abc does not match. Matches then pass through isValidVideoUrl
                    // before their URLs are made absolute.
                    val videoMatcher = videoPattern.matcher(movieHtml)
                    while (videoMatcher.find()) {
                        var videoUrl = videoMatcher.group(1) ?: continue
                        if (!isValidVideoUrl(videoUrl)) continue
                        
                        if (videoUrl.startsWith("//")) {
                            videoUrl = "https:$videoUrl"
                        } else if (videoUrl.startsWith("/")) {
                            videoUrl = baseUrl + videoUrl
                        }
                        
                        Log.d(TAG, "Found LookMovie direct video: $videoUrl")
                        // These entries are flagged isDirect = true and their titles end in
                        // "Direct", which separates them from iframe results.
                        sources.add(
                            ScraperSource(
                                title = "$title (${year ?: "Unknown"}) - LookMovie Direct",
                                link = videoUrl,
                                quality = "HD",
                                host = "lookmovie",
                                isDirect = true,
                                size = "Unknown",
                                source = domain,
                                isPremium = false
                            )
                        )
                    }
                }
                
                // If we found sources from this domain, stop trying others
                if (sources.isNotEmpty()) {
                    // The break comes only after all candidate pages of this domain are processed,
                    // so every source found on the first productive domain is kept.
                    break
                }
                
            } catch (e: CancellationException) {
                // CancellationException is a subclass of Exception, so without this rethrow the
                // generic handler below would swallow coroutine cancellation and keep scraping
                // further domains.
                throw e
            } catch (e: Exception) {
                // The error is logged and the next domain is tried. Entries already added from
                // this domain stay in sources.
                Log.e(TAG, "Error scraping from domain $domain: ${e.message}")
                continue
            }
        }
        
        // The list is the value of the withContext block and so the method's return value.
        sources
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
        
        // Try each LookMovie domain
        for (domain in domains) {
            try {
                // This follows the same domain loop as the movie path, but with one more hop it
                // can cost up to 1 + 3 + 3×2 = 10 fetches per domain.
                Log.d(TAG, "Trying LookMovie domain: $domain for episode: $title S${season}E$episode")
                
                val baseUrl = "https://$domain"
                
                // Search for the TV show
                val searchQuery = URLEncoder.encode(title, "UTF-8")
                // The search path and link pattern use show/series wording instead of movie.
                // Matching and URL resolution otherwise follow the movie path.
                val searchUrl = "$baseUrl/shows/search/?q=$searchQuery"
                
                Log.d(TAG, "Searching: $searchUrl")
                val html = fetchContent(searchUrl) ?: continue
                
                // Parse TV show link from search results
                val showPattern = Pattern.compile(
                    "href=[\"']([^\"']*(?:show|series)[^\"']*)[\"'][^>]*>(?:(?!</a>).)*?${Pattern.quote(title)}",
                    Pattern.CASE_INSENSITIVE
                )
                
                val matcher = showPattern.matcher(html)
                val showUrls = mutableListOf<String>()
                
                while (matcher.find()) {
                    val url = matcher.group(1)
                    if (url != null) {
                        showUrls.add(if (url.startsWith("/")) baseUrl + url else url)
                    }
                }
                
                if (showUrls.isEmpty()) {
                    // Try direct TV show URL construction
                    val showSlug = title.lowercase()
                        .replace("[^a-z0-9\\s]".toRegex(), "")
                        .replace("\\s+".toRegex(), "-")
                    // Guessed show URLs carry no year suffix, unlike the movie guess, e.g.
                    // "Breaking Bad" gives /shows/view/breaking-bad.
                    showUrls.add("$baseUrl/shows/view/$showSlug")
                    showUrls.add("$baseUrl/show/$showSlug")
                }
                
                // Try to find the specific episode
                for (showUrl in showUrls.take(3)) {
                    Log.d(TAG, "Checking show page: $showUrl")
                    // Each of up to three show pages gets its own episode search, and results from
                    // all of them accumulate in sources.
                    val showHtml = fetchContent(showUrl) ?: continue
                    
                    // Look for episode link
                    val episodePattern = Pattern.compile(
                        "href=[\"']([^\"']*[Ss]0*$season[Ee]0*$episode(?![0-9])[^\"']*)[\"']",
                        Pattern.CASE_INSENSITIVE
                    )
                    
                    // For season 1 episode 2 the pattern is [Ss]0*1[Ee]0*2(?![0-9]). It matches
                    // s01e02, S1E2 and s001e002 inside an href. The lookahead rejects s01e20 and
                    // s01e021, and requiring [Ss] right before the zeros keeps season 1 from
                    // matching s11e02.
                    val epMatcher = episodePattern.matcher(showHtml)
                    val episodeUrls = mutableListOf<String>()
                    
                    while (epMatcher.find()) {
                        val url = epMatcher.group(1)
                        if (url != null) {
                            episodeUrls.add(if (url.startsWith("/")) baseUrl + url else url)
                        }
                    }
                    
                    if (episodeUrls.isEmpty()) {
                        // Try direct episode URL construction
                        val showSlug = title.lowercase()
                            .replace("[^a-z0-9\\s]".toRegex(), "")
                            .replace("\\s+".toRegex(), "-")
                        // The guess depends only on the title, season and episode, not on showUrl.
                        // For S1E2 of "Breaking Bad" it gives
                        // /shows/view/breaking-bad/season-1/episode-2 and
                        // /show/breaking-bad/s1-e2, rebuilt for each show page that has no
                        // matching link.
                        episodeUrls.add("$baseUrl/shows/view/$showSlug/season-$season/episode-$episode")
                        episodeUrls.add("$baseUrl/show/$showSlug/s$season-e$episode")
                    }
                    
                    // Extract streams from episode page
                    for (episodeUrl in episodeUrls.take(2)) {
                        // Only the first two episode links per show page are fetched.
                        Log.d(TAG, "Checking episode page: $episodeUrl")
                        val episodeHtml = fetchContent(episodeUrl) ?: continue
                        
                        // Look for iframe embeds
                        val iframePattern = Pattern.compile(
                            "<iframe[^>]+src=[\"']([^\"']+)[\"'][^>]*>",
                            Pattern.CASE_INSENSITIVE
                        )
                        
                        val iframeMatcher = iframePattern.matcher(episodeHtml)
                        while (iframeMatcher.find()) {
                            var iframeUrl = iframeMatcher.group(1) ?: continue
                            if (iframeUrl.contains("about:blank")) continue
                            
                            if (iframeUrl.startsWith("//")) {
                                iframeUrl = "https:$iframeUrl"
                            } else if (iframeUrl.startsWith("/")) {
                                iframeUrl = baseUrl + iframeUrl
                            }
                            
                            Log.d(TAG, "Found LookMovie episode iframe: $iframeUrl")
                            // The year is not part of episode titles, e.g. "Breaking Bad S1E2 -
                            // LookMovie".
                            sources.add(
                                ScraperSource(
                                    title = "$title S${season}E${episode} - LookMovie",
                                    link = iframeUrl,
                                    quality = "HD",
                                    host = "lookmovie",
                                    isDirect = false,
                                    size = "Unknown",
                                    source = domain,
                                    isPremium = false
                                )
                            )
                        }
                        
                        // Look for direct video URLs
                        val videoPattern = Pattern.compile(
                            "(?:src|href)=[\"']([^\"']*\\.(?:mp4|mkv|avi|webm|m3u8))[\"']",
                            Pattern.CASE_INSENSITIVE
                        )
                        
                        val videoMatcher = videoPattern.matcher(episodeHtml)
                        while (videoMatcher.find()) {
                            var videoUrl = videoMatcher.group(1) ?: continue
                            // The same extension rule and isValidVideoUrl filter as the movie path
                            // apply here.
                            if (!isValidVideoUrl(videoUrl)) continue
                            
                            if (videoUrl.startsWith("//")) {
                                videoUrl = "https:$videoUrl"
                            } else if (videoUrl.startsWith("/")) {
                                videoUrl = baseUrl + videoUrl
                            }
                            
                            Log.d(TAG, "Found LookMovie episode direct video: $videoUrl")
                            sources.add(
                                ScraperSource(
                                    title = "$title S${season}E${episode} - LookMovie Direct",
                                    link = videoUrl,
                                    quality = "HD",
                                    host = "lookmovie",
                                    isDirect = true,
                                    size = "Unknown",
                                    source = domain,
                                    isPremium = false
                                )
                            )
                        }
                    }
                }
                
                // If we found sources from this domain, stop trying others
                if (sources.isNotEmpty()) {
                    // As with movies, all show and episode pages of this domain are processed
                    // before the loop stops.
                    break
                }
                
            } catch (e: CancellationException) {
                // Rethrown for the same reason as in doScrapeMovie, so cancellation is not logged
                // as a domain error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error scraping episode from domain $domain: ${e.message}")
                continue
            }
        }
        
        // Returns an empty list when every domain fails, cannot be fetched or yields no links.
        sources
    }
}
