package com.dm.dmplayer.util

import android.content.Context
import android.util.Log
import com.dm.dmplayer.Movie
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The watchlist as a Gson JSON list in SharedPreferences, newest first. An entry is the same title
 * when both id and mediaType match.
 */
class WatchlistManager(context: Context) {
    private val TAG = "WatchlistManager"
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getWatchlist(): List<Movie> {
        val json = prefs.getString(KEY_WATCHLIST, null) ?: return emptyList()
        return try {
            gson.fromJson<List<Movie>>(json, object : TypeToken<List<Movie>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Error reading watchlist", e)
            emptyList()
        }
    }

    fun isInWatchlist(movie: Movie): Boolean = getWatchlist().any { isSameTitle(it, movie) }

    /**
     * Returns false when the title is already there or the list could not be saved.
     */
    fun addToWatchlist(movie: Movie): Boolean {
        val watchlist = getWatchlist()
        if (watchlist.any { isSameTitle(it, movie) }) return false
        return saveWatchlist(listOf(movie) + watchlist)
    }

    /**
     * Returns false when the title was not in the watchlist or the list could not be saved.
     */
    fun removeFromWatchlist(movie: Movie): Boolean {
        val watchlist = getWatchlist()
        val remaining = watchlist.filterNot { isSameTitle(it, movie) }
        if (remaining.size == watchlist.size) return false
        return saveWatchlist(remaining)
    }

    private fun saveWatchlist(watchlist: List<Movie>): Boolean {
        return try {
            prefs.edit().putString(KEY_WATCHLIST, gson.toJson(watchlist)).apply()
            Log.d(TAG, "Watchlist saved with ${watchlist.size} items")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error saving watchlist", e)
            false
        }
    }

    private fun isSameTitle(a: Movie, b: Movie): Boolean = a.id == b.id && a.mediaType == b.mediaType

    companion object {
        private const val PREFS_NAME = "watchlist_prefs"
        private const val KEY_WATCHLIST = "watchlist"
    }
}
