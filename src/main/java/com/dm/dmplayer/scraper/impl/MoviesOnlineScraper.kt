/*
 * Searches one site for a movie or TV show, keeps the search hits whose listing title passes a
 * loose title match, and turns each matching content page into playable sources. Both entry points
 * take the same path: encode a query, fetch the search HTML with fetchContent, scan it with a
 * regex for content links, filter them with isTitleMatch, then hand each page to
 * scrapeContentPage. Errors are logged and caught, so callers get whatever was collected before
 * the failure, possibly an empty list.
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
 * MoviesOnline scraper: searches the site, then collects embedded players and direct video links
 * from matching content pages.
 */
class MoviesOnlineScraper : BaseContentScraper() {
    
    override val id = "moviesonline"
    override val name = "MoviesOnline"
    override val supportsMovies = true
    override val supportsTV = true
    override val requiresPremium = false
    
    /**
     * Used to build the search URL and to prefix root-relative paths found in page HTML.
     */
    private val baseUrl = "https://moviesonline.fm"
    
    override suspend fun doScrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String?,
        year: String?
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        // Filled across every matching page and returned even after an exception, so partial
        // results are kept.
        val results = mutableListOf<ScraperSource>()
        
        try {
            Log.d(TAG, "Searching for movie: $title ($year)")
            
            // With a null year the query is the title plus a trailing space; form encoding turns
            // spaces into "+", so "Heat 1995" is sent as "Heat+1995".
            val searchQuery = URLEncoder.encode("$title ${year ?: ""}", "UTF-8")
            val searchUrl = "$baseUrl/search?q=$searchQuery"
            
            // A failed fetch returns the still-empty list from the withContext block.
            val html = fetchContent(searchUrl) ?: return@withContext results
            
            // Group 1 is an href containing /movie/ and group 2 is the text of the next heading;
            // DOTALL lets the lazy .*? cross line breaks between the link and the heading.
            val pattern = Pattern.compile(
                """<a[^>]+href="([^"]+/movie/[^"]+)"[^>]*>.*?<h[^>]*>([^<]+)</h""",
                Pattern.DOTALL or Pattern.CASE_INSENSITIVE
            )
            val matcher = pattern.matcher(html)
            
            while (matcher.find()) {
                val movieUrl = matcher.group(1) ?: continue
                val movieTitle = matcher.group(2) ?: continue
                
                if (isTitleMatch(title, movieTitle)) {
                    val fullUrl = if (movieUrl.startsWith("/")) "$baseUrl$movieUrl" else movieUrl
                    // Pages are fetched one after another, and a page listed twice in the results
                    // is scraped twice, so its sources appear twice.
                    results.addAll(scrapeContentPage(fullUrl, title, year))
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error scraping MoviesOnline for movie: $title", e)
        }
        
        Log.d(TAG, "MoviesOnline movie scraper found ${results.size} sources")
        results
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
            Log.d(TAG, "Searching for episode: $title S${season}E${episode}")
            
            // Only the title is searched; season and episode never reach the site and serve only
            // to label results.
            val searchQuery = URLEncoder.encode(title, "UTF-8")
            val searchUrl = "$baseUrl/search?q=$searchQuery"
            
            val html = fetchContent(searchUrl) ?: return@withContext results
            
            // Same shape as the movie pattern, but the href must contain /tv-show/.
            val pattern = Pattern.compile(
                """<a[^>]+href="([^"]+/tv-show/[^"]+)"[^>]*>.*?<h[^>]*>([^<]+)</h""",
                Pattern.DOTALL or Pattern.CASE_INSENSITIVE
            )
            val matcher = pattern.matcher(html)
            
            while (matcher.find()) {
                val showUrl = matcher.group(1) ?: continue
                val showTitle = matcher.group(2) ?: continue
                
                if (isTitleMatch(title, showTitle)) {
                    val fullUrl = if (showUrl.startsWith("/")) "$baseUrl$showUrl" else showUrl
                    // The show page itself is scanned for players, not a page for the requested
                    // episode.
                    results.addAll(scrapeContentPage(fullUrl, title, year, season, episode))
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error scraping MoviesOnline for episode: $title S${season}E${episode}", e)
        }
        
        Log.d(TAG, "MoviesOnline episode scraper found ${results.size} sources")
        results
    }
    
    /**
     * Scans one fetched page twice: iframe sources become non-direct embed entries, then quoted
     * file or src values become direct entries. When both season and episode are given, the labels
     * use the episode form; otherwise they use the year form.
     */
    private suspend fun scrapeContentPage(
        contentUrl: String,
        title: String,
        year: String? = null,
        season: Int? = null,
        episode: Int? = null
    ): List<ScraperSource> {
        val results = mutableListOf<ScraperSource>()
        
        try {
            val html = fetchContent(contentUrl) ?: return results
            
            val embedPattern = Pattern.compile(
                """<iframe[^>]+src=["']([^"']+)["'][^>]*>""",
                Pattern.CASE_INSENSITIVE
            )
            val matcher = embedPattern.matcher(html)
            
            while (matcher.find()) {
                val embedUrl = matcher.group(1) ?: continue
                if (embedUrl.contains("about:blank") || embedUrl.isEmpty()) continue
                
                val fullEmbedUrl = when {
                    embedUrl.startsWith("//") -> "https:$embedUrl"
                    embedUrl.startsWith("/") -> "$baseUrl$embedUrl"
                    else -> embedUrl
                }
                
                // For example "Heat", year "1995" gives "Heat (1995) - MoviesOnline", and season
                // 2, episode 3 gives "Heat S2E3 - MoviesOnline".
                val resultTitle = if (season != null && episode != null) {
                    "$title S${season}E${episode} - MoviesOnline"
                } else {
                    "$title${if (year != null) " ($year)" else ""} - MoviesOnline"
                }
                
                // Quality and size are fixed values, not read from the page.
                results.add(
                    ScraperSource(
                        title = resultTitle,
                        link = fullEmbedUrl,
                        quality = "720",
                        source = "moviesonline",
                        isDirect = false,
                        size = "Unknown"
                    )
                )
            }
            
            // Also try to find direct video URLs
            val videoPattern = Pattern.compile(
                """["'](?:file|src)["']\s*:\s*["']([^"']+\.(?:mp4|m3u8|mkv))["']""",
                Pattern.CASE_INSENSITIVE
            )
            // Matches script-style pairs such as "file": "x.m3u8"; the extension must end the
            // quoted value, so a URL with a query string after the extension is skipped.
            val videoMatcher = videoPattern.matcher(html)
            
            while (videoMatcher.find()) {
                val videoUrl = videoMatcher.group(1) ?: continue
                
                val resultTitle = if (season != null && episode != null) {
                    "$title S${season}E${episode} - MoviesOnline Direct"
                } else {
                    "$title${if (year != null) " ($year)" else ""} - MoviesOnline Direct"
                }
                
                results.add(
                    ScraperSource(
                        title = resultTitle,
                        link = when {
                            videoUrl.startsWith("//") -> "https:$videoUrl"
                            videoUrl.startsWith("/") -> "$baseUrl$videoUrl"
                            else -> videoUrl
                        },
                        quality = "720",
                        source = "moviesonline_direct",
                        isDirect = true,
                        size = "Unknown"
                    )
                )
            }
            
        } catch (e: Exception) {
            // An exception stops both scans, and sources added before it are still returned.
            Log.e(TAG, "Error scraping content page: $contentUrl", e)
        }
        
        return results
    }
    
    private fun isTitleMatch(searchTitle: String, foundTitle: String): Boolean {
        // Keeps only ASCII lowercase letters, digits and whitespace, so "Spider-Man: Far" becomes
        // "spiderman far" and accented letters are dropped.
        val cleanSearch = searchTitle.lowercase().replace(Regex("[^a-z0-9\\s]"), "").trim()
        val cleanFound = foundTitle.lowercase().replace(Regex("[^a-z0-9\\s]"), "").trim()
        
        // A title that cleans to an empty string matches nothing.
        if (cleanSearch.isEmpty() || cleanFound.isEmpty()) return false
        if (cleanSearch == cleanFound) return true
        // The containment check runs first, on whole words and only of the search title in the
        // listing title, so a shorter related listing title does not match before word counting.
        if (" $cleanFound ".contains(" $cleanSearch ")) return true
        
        val searchWords = cleanSearch.split(Regex("\\s+"))
        val foundWords = cleanFound.split(Regex("\\s+"))
        
        // Set intersection, so a word repeated in the search title counts once in the numerator
        // but every time in the denominator.
        val matchingWords = searchWords.intersect(foundWords.toSet())
        val matchRatio = matchingWords.size.toDouble() / searchWords.size
        
        // For "the dark knight" against "dark knight rises", 2 of 3 words match (0.67) and the
        // check passes; for "star wars" against "star trek" the ratio is exactly 0.5, so it fails.
        return matchRatio > 0.5
    }
    
    companion object {
        private const val TAG = "MoviesOnlineScraper"
    }
}
