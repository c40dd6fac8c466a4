/*
 * Runs each scraper in parallel for a movie or an episode and publishes progress, merged sources
 * and errors through one StateFlow. loadSources cancels any earlier run and launches a new job on
 * the IO dispatcher. That job clears the shared source map, starts one async per scraper and waits
 * for all of them before marking the run finished. Each result goes into a map keyed by link, and
 * every insertion re-sorts the whole map into the published list. cancelLoading stops the current
 * job and resets the state.
 */
package com.dm.dmplayer.scraper

import android.util.Log

import com.dm.dmplayer.scraper.impl.MoviesOnlineScraper
import com.dm.dmplayer.scraper.impl.VidSrcScraper

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs the content scrapers and exposes their combined results as a state flow
 */
class SourceLoadingManager {
    
    companion object {
        private const val TAG = "SourceLoadingManager"
    }
    
    /**
     * Every update replaces the value with a copy, so fields a step does not set carry over from
     * earlier steps.
     */
    private val _loadingState = MutableStateFlow(SourceLoadingState())
    val loadingState: StateFlow<SourceLoadingState> = _loadingState.asStateFlow()
    
    /**
     * Holds the current run so a new call or cancelLoading can stop it; null before the first
     * call.
     */
    private var loadingJob: Job? = null
    /**
     * A concurrent map because scraper coroutines write to it in parallel; when a link is found
     * twice, only the last source stored is kept.
     */
    private val foundSources = ConcurrentHashMap<String, ScraperSource>()
    
    /**
     * Start loading sources for the given content
     */
    suspend fun loadSources(
        title: String,
        tmdbId: String,
        imdbId: String? = null,
        year: String? = null,
        season: Int? = null,
        episode: Int? = null
    ) {
        // Cancelling the old job also cancels its async children, since they run in its scope.
        loadingJob?.cancel()
        
        // The launch returns at once, so loadSources finishes before any scraper runs; callers
        // follow progress through loadingState.
        loadingJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                foundSources.clear()
                
                val scrapers = createScrapers()
                
                _loadingState.value = SourceLoadingState(
                    isLoading = true,
                    progress = "Starting scrapers...",
                    totalScrapers = scrapers.size
                )
                
                // Run scrapers in parallel
                val jobs = scrapers.mapIndexed { index, scraper ->
                    async {
                        try {
                            updateProgress("Scraping ${scraper.name}...", index)
                            
                            // An episode scrape needs both season and episode; a season with no
                            // episode falls back to a movie scrape.
                            val sources = if (season != null && episode != null) {
                                // TV show
                                scraper.doScrapeEpisode(title, tmdbId, imdbId, year, season, episode)
                            } else {
                                // Movie
                                scraper.doScrapeMovie(title, tmdbId, imdbId, year)
                            }
                            
                            // Update sources as they come in
                            sources.forEach { source ->
                                foundSources[source.link] = source
                                // Re-sorting after each source keeps the published list ordered
                                // while results arrive.
                                updateSources()
                            }
                            
                            // completedScrapers comes from this scraper's list position: index on
                            // start, index + 1 on finish, so the second scraper writes 2 when it
                            // finishes.
                            updateProgress("${scraper.name} completed (${sources.size} sources)", index + 1)
                            
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation stops the coroutine instead of being logged
                            // as a scraper failure.
                            throw e
                        } catch (e: Exception) {
                            Log.e(TAG, "Error in scraper ${scraper.name}", e)
                            // A failing scraper is logged and counted as finished, while the
                            // others keep running.
                            updateProgress("${scraper.name} failed", index + 1)
                        }
                    }
                }
                
                // Wait for all scrapers to complete
                jobs.awaitAll()
                
                // Keeps the sources and counters from earlier updates and only clears the loading
                // flag.
                _loadingState.value = _loadingState.value.copy(
                    isLoading = false,
                    progress = "Completed! Found ${foundSources.size} sources"
                )
                
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error loading sources", e)
                // Sources already found stay in the state alongside the error.
                _loadingState.value = _loadingState.value.copy(
                    isLoading = false,
                    error = "Failed to load sources: ${e.message}"
                )
            }
        }
    }
    
    private fun createScrapers(): List<BaseContentScraper> {
        return listOf(
            VidSrcScraper(),
            MoviesOnlineScraper()
        )
    }
    
    private suspend fun updateProgress(message: String, completedCount: Int) {
        _loadingState.value = _loadingState.value.copy(
            progress = message,
            completedScrapers = completedCount
        )
    }
    
    private suspend fun updateSources() {
        // Direct sources come first, then higher numeric quality, then source name A to Z; "1080"
        // sorts before "720", and a non-numeric quality such as "HD" counts as 0.
        val sources = foundSources.values.sortedWith(
            compareByDescending<ScraperSource> { it.isDirect }
                .thenByDescending { it.quality.toIntOrNull() ?: 0 }
                .thenBy { it.source }
        )
        
        _loadingState.value = _loadingState.value.copy(sources = sources)
    }
    
    fun cancelLoading() {
        loadingJob?.cancel()
        // A fresh default state clears sources, progress and error and sets isLoading to false.
        _loadingState.value = SourceLoadingState()
    }
}
