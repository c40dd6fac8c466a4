package com.dm.dmplayer.scraper

import android.content.Context
import android.util.Log
import com.dm.dmplayer.scraper.resolver.LinkResolverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Scraper manager that coordinates multiple scrapers and link resolution
 */
class ScraperManager(context: Context) {
    private val TAG = "ScraperManager"

    private val scrapers = mutableListOf<ContentScraper>()
    val linkResolverManager = LinkResolverManager()

    /**
     * Register a scraper
     */
    fun registerScraper(scraper: ContentScraper) {
        scrapers.add(scraper)
        Log.d(TAG, "Registered scraper: ${scraper.name} (${scraper.id})")
    }

    /**
     * Get all registered scrapers
     */
    fun getScrapers(): List<ContentScraper> = scrapers.toList()

    /**
     * Search for movie on all registered scrapers that support movies
     * @param title Movie title
     * @param tmdbId TMDB ID
     * @param imdbId IMDB ID (optional)
     * @param year Release year (optional)
     * @param autoResolve Automatically resolve indirect links
     * @return List of scraper sources
     */
    suspend fun scrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String? = null,
        year: String? = null,
        autoResolve: Boolean = true
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        val results = mutableListOf<ScraperSource>()
        val movieScrapers = scrapers.filter { it.supportsMovies }

        if (movieScrapers.isEmpty()) {
            Log.w(TAG, "No movie scrapers registered")
            // Returns an empty list, not an error, when no scraper supports movies.
            return@withContext emptyList()
        }

        Log.d(TAG, "Scraping movie: $title (TMDB: $tmdbId) with ${movieScrapers.size} scrapers")

        // Scrape from all movie scrapers in parallel
        val scrapeTasks = movieScrapers.map { scraper ->
            async {
                try {
                    scraper.scrapeMovie(title, tmdbId, imdbId, year)
                } catch (e: Exception) {
                    Log.e(TAG, "Error with scraper ${scraper.id}: ${e.message}", e)
                    emptyList()
                }
            }
        }

        // Each task catches its own exception and returns an empty list, so one failing scraper
        // neither cancels the others nor fails the search. Results keep registration order.
        val allResults = scrapeTasks.awaitAll().flatten()
        results.addAll(allResults)

        // Optionally resolve indirect links
        if (autoResolve) {
            resolveIndirectLinks(results)
        }

        // Sort by priority: direct links first, then by numeric quality (non-numeric counts as 0)
        results.sortedWith(
            compareByDescending<ScraperSource> { it.isDirect }
                .thenByDescending {
                    // "1080" sorts as 1080 and "HD" as 0. sortedWith is stable, so ties keep
                    // scraper order.
                    it.quality.toIntOrNull() ?: 0
                }
        )
    }

    /**
     * Search for TV episode on all registered scrapers that support TV
     */
    suspend fun scrapeEpisode(
        title: String,
        tmdbId: String,
        imdbId: String? = null,
        year: String? = null,
        season: Int,
        episode: Int,
        autoResolve: Boolean = true
    ): List<ScraperSource> = withContext(Dispatchers.IO) {
        val results = mutableListOf<ScraperSource>()
        val tvScrapers = scrapers.filter { it.supportsTV }

        if (tvScrapers.isEmpty()) {
            Log.w(TAG, "No TV scrapers registered")
            return@withContext emptyList()
        }

        Log.d(TAG, "Scraping episode: $title S${season}E${episode} (TMDB: $tmdbId) with ${tvScrapers.size} scrapers")

        // Scrape from all TV scrapers in parallel
        val scrapeTasks = tvScrapers.map { scraper ->
            async {
                try {
                    scraper.scrapeEpisode(title, tmdbId, imdbId, year, season, episode)
                } catch (e: Exception) {
                    Log.e(TAG, "Error with scraper ${scraper.id}: ${e.message}", e)
                    emptyList()
                }
            }
        }

        // Each task catches its own exception, so one failing scraper leaves the rest running.
        val allResults = scrapeTasks.awaitAll().flatten()
        results.addAll(allResults)

        // Optionally resolve indirect links
        if (autoResolve) {
            resolveIndirectLinks(results)
        }

        // Sort by priority: direct links first, then by numeric quality (non-numeric counts as 0)
        results.sortedWith(
            compareByDescending<ScraperSource> { it.isDirect }
                .thenByDescending {
                    // "720" sorts as 720; non-numeric text sorts as 0, below any numeric quality.
                    it.quality.toIntOrNull() ?: 0
                }
        )
    }

    /**
     * Resolve a single URL
     */
    suspend fun resolveUrl(url: String): String? = withContext(Dispatchers.IO) {
        linkResolverManager.resolveLink(url)
    }

    /**
     * Resolve indirect links in scraper sources, replacing them in place
     */
    private suspend fun resolveIndirectLinks(sources: MutableList<ScraperSource>) {
        // Direct sources are never sent to the resolver, even if their link matches.
        val indirectSources = sources.filter {
            !it.isDirect && linkResolverManager.needsResolution(it.link)
        }

        Log.d(TAG, "Resolving ${indirectSources.size} indirect links")

        indirectSources.forEach { source ->
            val index = sources.indexOf(source)
            // indexOf matches by equality. A replaced entry gets a new title, so equal duplicates
            // are found and replaced one after another.
            if (index != -1) {
                // Links are resolved one at a time, so total time grows with the number of
                // indirect sources.
                val directLink = linkResolverManager.resolveLink(source.link)
                // On null the original indirect source stays in the list unchanged.
                if (directLink != null) {
                    // Setting isDirect moves the entry ahead of unresolved sources in the later
                    // sort.
                    sources[index] = source.copy(
                        title = "${source.title} [Resolved]",
                        link = directLink,
                        isDirect = true
                    )
                    Log.d(TAG, "Successfully resolved: ${source.title}")
                } else {
                    Log.d(TAG, "Failed to resolve: ${source.title}")
                }
            }
        }
    }
}
