/*
 * Immutable snapshot of one source-loading run, replaced by a copy on every update.
 */
package com.dm.dmplayer.scraper

data class SourceLoadingState(
    val isLoading: Boolean = false,
    val sources: List<ScraperSource> = emptyList(),
    val progress: String = "",
    val completedScrapers: Int = 0,
    val totalScrapers: Int = 0,
    val error: String? = null
)
