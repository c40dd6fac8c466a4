/*
 * Reads from watchlistManager rather than contentManager, taking no category argument.
 */
package com.dm.dmplayer

internal suspend fun HomeFragment.loadWatchlist(): List<Movie> =
    watchlistManager.getWatchlist()
