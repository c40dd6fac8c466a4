package com.dm.dmplayer.scraper

/**
 * Base interface for content scrapers
 */
interface ContentScraper {
    /**
     * Unlike BaseScraper, tmdbId is required (non-null) in both scrape methods here.
     */
    val id: String
    val name: String
    val requiresPremium: Boolean
    
    /**
     * Each flag is read independently, so a scraper may declare movies, TV, both or neither.
     */
    val supportsMovies: Boolean
    val supportsTV: Boolean
    
    /**
     * Scrape movie content from this source
     */
    suspend fun scrapeMovie(
        title: String,
        tmdbId: String,
        imdbId: String? = null,
        year: String? = null
    ): List<ScraperSource>
    
    /**
     * Scrape TV show episode from this source
     */
    suspend fun scrapeEpisode(
        title: String,
        tmdbId: String,
        imdbId: String? = null,
        year: String? = null,
        season: Int,
        episode: Int
    ): List<ScraperSource>
}
