/*
 * Searches the site by title and turns matching result pages into ScraperSource entries, with one
 * suspend entry point for movies and one for TV episodes. Each runs on the IO dispatcher and
 * fetches the search page with fetchContent. It pulls link and title pairs out of the HTML with
 * regular expressions and keeps only those that pass isTitleMatch. It then fetches each kept page
 * and takes its first watch link. An exception stops the scan, and whatever was gathered before it
 * is still returned.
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
 * FlixHQ scraper
 */
class FlixHQScraper : BaseContentScraper() {
    
    companion object {
        private const val TAG = "FlixHQScraper"
    }
    
    override val id = "flixhq"
    override val name = "FlixHQ"
    override val supportsMovies = true
    override val supportsTV = true
    override val requiresPremium = false
    
    private val baseUrl = "https://flixhq.to"
    
    override suspend fun doScrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        // Each search result that passes the title check adds at most one source, so the list can
        // hold several entries when several results match.
        val results = mutableListOf<ScraperSource>()
        
        try {
            Log.d(TAG, "Searching FlixHQ for movie: $title")
            
            // Search by title
            val searchQuery = URLEncoder.encode("$title ${year ?: ""}", "UTF-8")
            // URLEncoder turns spaces into "+", so "Up" with year "2009" becomes "Up+2009"; with a
            // null year the query is the title plus a trailing "+".
            val searchUrl = "$baseUrl/search/$searchQuery"
            
            // A failed search fetch yields an empty list rather than an error.
            val html = fetchContent(searchUrl) ?: return@withContext results
            
            // Find movie links
            val moviePattern = Pattern.compile(
                "<a[^>]+href=\"([^\"]+/movie/[^\"]+)\"[^>]*>.*?<h[^>]*>([^<]+)</h",
                Pattern.DOTALL or Pattern.CASE_INSENSITIVE
            )
            // Group 1 is an href containing "/movie/", and group 2 is the text of the nearest
            // heading after that anchor; DOTALL lets the lazy gap run across line breaks.
            val matcher = moviePattern.matcher(html)
            
            while (matcher.find()) {
                val movieUrl = matcher.group(1) ?: continue
                val movieTitle = matcher.group(2) ?: continue
                
                if (!isTitleMatch(title, movieTitle)) continue
                
                // Relative hrefs are made absolute against baseUrl, and absolute ones are kept as
                // they are.
                val fullUrl = if (movieUrl.startsWith("/")) "$baseUrl$movieUrl" else movieUrl
                
                // Fetch movie page
                val moviePageHtml = fetchContent(fullUrl)
                if (moviePageHtml != null) {
                    // Look for streaming links
                    val watchPattern = Pattern.compile(
                        "<a[^>]+href=\"([^\"]+/watch[^\"]*)\"[^>]*>.*?Watch",
                        Pattern.CASE_INSENSITIVE
                    )
                    // Without DOTALL, "Watch" must appear on the same line as the anchor's opening
                    // tag, and only the first such link on the page is used.
                    val watchMatcher = watchPattern.matcher(moviePageHtml)
                    
                    if (watchMatcher.find()) {
                        // Group 1 always takes part in a successful find, so the non-null
                        // assertion holds here.
                        val watchUrl = watchMatcher.group(1)!!
                        val fullWatchUrl = if (watchUrl.startsWith("/")) "$baseUrl$watchUrl" else watchUrl
                        
                        results.add(
                            ScraperSource(
                                "$title (${year ?: "Unknown"}) - FlixHQ",
                                fullWatchUrl,
                                "720",
                                "flixhq",
                                false,
                                "Unknown",
                                "flixhq.to"
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // The catch covers the whole loop, so one failing page stops the later results from
            // being checked.
            Log.e(TAG, "Error scraping FlixHQ for movie: $title", e)
        }
        
        Log.d(TAG, "FlixHQ movie scraper found ${results.size} sources")
        return@withContext results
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
        
        try {
            Log.d(TAG, "Searching FlixHQ for episode: $title S${season}E$episode")
            
            // Search for the show
            val searchQuery = URLEncoder.encode(title, "UTF-8")
            // Unlike the movie search, the year is left out of the query.
            val searchUrl = "$baseUrl/search/$searchQuery"
            
            val html = fetchContent(searchUrl) ?: return@withContext results
            
            // Find TV show links
            val showPattern = Pattern.compile(
                "<a[^>]+href=\"([^\"]+/tv/[^\"]+)\"[^>]*>.*?<h[^>]*>([^<]+)</h",
                Pattern.DOTALL or Pattern.CASE_INSENSITIVE
            )
            // Same shape as the movie pattern, but only hrefs containing "/tv/" are taken.
            val matcher = showPattern.matcher(html)
            
            while (matcher.find()) {
                val showUrl = matcher.group(1) ?: continue
                val showTitle = matcher.group(2) ?: continue
                
                if (!isTitleMatch(title, showTitle)) continue
                
                val fullUrl = if (showUrl.startsWith("/")) "$baseUrl$showUrl" else showUrl
                
                // Fetch show page
                val showPageHtml = fetchContent(fullUrl)
                if (showPageHtml != null) {
                    // Look for episode link
                    val episodePattern = Pattern.compile(
                        "<a[^>]+href=\"([^\"]+/watch[^\"]*season-$season/episode-$episode(?![0-9])[^\"]*)\"[^>]*>",
                        Pattern.CASE_INSENSITIVE
                    )
                    // The episode number may be followed by anything but a digit, so episode 1
                    // does not match an "episode-10" link. Only the first link on the page is used.
                    val episodeMatcher = episodePattern.matcher(showPageHtml)
                    
                    if (episodeMatcher.find()) {
                        val episodeUrl = episodeMatcher.group(1)!!
                        val fullEpisodeUrl = if (episodeUrl.startsWith("/")) "$baseUrl$episodeUrl" else episodeUrl
                        
                        results.add(
                            ScraperSource(
                                "$title S${season}E$episode - FlixHQ",
                                fullEpisodeUrl,
                                "720",
                                "flixhq",
                                false,
                                "Unknown",
                                "flixhq.to"
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // As with movies, sources added before the exception are still returned.
            Log.e(TAG, "Error scraping FlixHQ for episode: $title S${season}E$episode", e)
        }
        
        Log.d(TAG, "FlixHQ episode scraper found ${results.size} sources")
        return@withContext results
    }
    
    private fun isTitleMatch(searchTitle: String, foundTitle: String): Boolean {
        // Lowercases the title and strips everything except ASCII letters, digits and whitespace,
        // so "Spider-Man: No Way Home" becomes "spiderman no way home".
        val cleanSearch = searchTitle.lowercase().replace(Regex("[^a-z0-9\\s]"), "").trim()
        val cleanFound = foundTitle.lowercase().replace(Regex("[^a-z0-9\\s]"), "").trim()
        
        // A title with no ASCII letters or digits cleans to an empty string and matches nothing.
        if (cleanSearch.isEmpty() || cleanFound.isEmpty()) return false
        if (cleanSearch == cleanFound) return true
        // Containment is checked on whole words, and only of the searched title in the found one,
        // so neither a word part ("alien" in "aliens") nor a shorter related title matches here.
        if (" $cleanFound ".contains(" $cleanSearch ")) return true
        
        // Word matching
        val searchWords = cleanSearch.split(Regex("\\s+"))
        val foundWords = cleanFound.split(Regex("\\s+"))
        // The intersection holds distinct words, while searchWords keeps duplicates in the
        // denominator.
        val matchingWords = searchWords.intersect(foundWords.toSet())
        
        // More than half of the searched words must appear. For "the dark knight" against "dark
        // knight rises", 2 of 3 words match and the result is true. For "star wars" against "star
        // trek", the ratio is exactly 0.5, which fails.
        return matchingWords.size.toDouble() / searchWords.size > 0.5
    }
}
