package com.dm.dmplayer.scraper

/**
 * Base interface for all scraper implementations.
 * Each scraper implementation should implement these methods to provide
 * specific functionality for retrieving movie and TV show sources.
 */
interface BaseScraper {
    /**
     * The name of this source provider
     */
    val sourceName: String
    
    /**
     * Whether this source requires premium access
     */
    val isPremiumSource: Boolean
    
    /**
     * Scrape sources for a movie
     * @param title Movie title
     * @param tmdbId TMDB ID (if available)
     * @param imdbId IMDB ID (if available)
     * @param year Release year
     * @return List of available sources
     */
    suspend fun scrapeMovie(
        title: String,
        tmdbId: String? = null,
        imdbId: String? = null,
        year: String? = null
    ): List<ScraperSource>
    
    /**
     * Scrape sources for a TV show episode
     * @param title TV show title
     * @param tmdbId TMDB ID (if available)
     * @param imdbId IMDB ID (if available)
     * @param year Release year
     * @param season Season number
     * @param episode Episode number
     * @return List of available sources
     */
    suspend fun scrapeTvShow(
        title: String,
        tmdbId: String? = null,
        imdbId: String? = null,
        year: String? = null,
        season: Int,
        episode: Int
    ): List<ScraperSource>
}
