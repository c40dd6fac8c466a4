/*
 * Fetches live TV content from the service built by NetworkModule, groups the flat list of
 * playlist items under their playlists and keeps the result in memory. getLiveTvCategories is the
 * only path to the network; getChannelsByCategory and getAllChannels both go through it and turn
 * PlaylistItem entries into Movie objects tagged "livestream". The cache lasts for the life of
 * this instance until clearCache empties it. An error, an exception or an empty response returns
 * an empty list without caching, so the next call tries the network again.
 */
package com.dm.dmplayer.repository

import android.content.Context
import android.util.Log
import com.dm.dmplayer.Movie
import com.dm.dmplayer.R
import com.dm.dmplayer.api.NetworkModule
import com.dm.dmplayer.model.LiveTvCategory
import com.dm.dmplayer.model.PlaylistItem
import com.dm.dmplayer.util.TokenManager

class LiveStreamRepository(private val context: Context) {
    
    private val TAG = "LiveStreamRepository"
    
    private val tokenManager = TokenManager(context)

    /**
     * An empty list doubles as "not loaded yet"; a successful load always fills it because it
     * requires at least one playlist.
     */
    private var cachedCategories: MutableList<LiveTvCategory> = mutableListOf()

    suspend fun getLiveTvCategories(): List<LiveTvCategory> {
        // Check if we have an auth token
        if (tokenManager.getToken() == null) {
            Log.e(TAG, "No auth token available - please login first")
            return emptyList()
        }
        
        if (cachedCategories.isNotEmpty()) {
            Log.d(TAG, "Returning cached categories: ${cachedCategories.size}")
            return cachedCategories
        }

        try {
            val service = NetworkModule.createLiveStreamService(context)
            Log.d(TAG, "Making API request to /content endpoint")
            val response = service.getAllContent()
            
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                Log.d(TAG, "Response successful. Playlists: ${body.playlists.size}, Items: ${body.playlistItems.size}")
                
                // Both lists must be non-empty; if either is empty nothing is cached.
                if (body.playlists.isEmpty() || body.playlistItems.isEmpty()) {
                    Log.w(TAG, "API returned empty playlists or items")
                    return emptyList()
                }
                
                cachedCategories = body.playlists.map { playlist ->
                    Log.d(TAG, "Processing playlist: ${playlist.name} (ID: ${playlist.id})")
                    // Each playlist scans every item. Items whose playlistId matches no playlist
                    // are dropped, and a playlist with no matching items still becomes a category
                    // with no channels.
                    val channelsForCategory = body.playlistItems
                        .filter { playlistItem ->
                            playlistItem.playlistId == playlist.id
                        }
                    Log.d(TAG, "Found ${channelsForCategory.size} channels for playlist ${playlist.name}")
                    // Fall back to the bundled channel icon when an item has no image
                    val processedChannels = channelsForCategory
                        .map {
                            if (it.imageUrl.isNullOrEmpty()) {
                                // The android.resource URI built from the package name and
                                // drawable id lets the image loader treat the bundled icon like
                                // any other URL.
                                it.copy(imageUrl = "android.resource://${context.packageName}/${R.drawable.default_channel_icon}")
                            } else {
                                it
                            }
                        }
                    
                    LiveTvCategory(
                        category = playlist,
                        channels = processedChannels
                    )
                }.toMutableList()
                // Returns the cached list itself, not a copy.
                return cachedCategories
            } else {
                Log.e(TAG, "Error fetching live TV content: ${response.code()}")
                Log.e(TAG, "Error body: ${response.errorBody()?.string()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception fetching live TV content: ${e.message}", e)
        }

        return emptyList()
    }

    suspend fun getChannelsByCategory(categoryId: String): List<Movie> {
        val categories = getLiveTvCategories()
        // Uses the first category with a matching id; an unknown id gives an empty list.
        return categories.find { it.category.id == categoryId }
            ?.channels
            ?.map { convertItemToMovie(it) }
            ?: emptyList()
    }

    suspend fun getAllChannels(): List<Movie> {
        // Channels come out in playlist order, and in response order within each playlist.
        return getLiveTvCategories()
            .flatMap { it.channels }
            .map { convertItemToMovie(it) }
    }

    fun clearCache() {
        // Swapping in a new empty list makes the next getLiveTvCategories call fetch again.
        cachedCategories = mutableListOf()
        Log.d(TAG, "Cache cleared")
    }

    private fun convertItemToMovie(item: PlaylistItem): Movie {
        // A null or non-numeric item id becomes -1L, e.g. "42" gives 42 but "abc" gives -1.
        return Movie(
            id = item.id?.toLongOrNull() ?: -1L,
            title = item.name ?: "",
            description = "",
            backgroundImageUrl = null,
            cardImageUrl = item.imageUrl,
            videoUrl = item.videoUrl,
            category = "livestream",
            drmEnabled = item.drmProtected,
            clearKey = item.clearKey
        )
    }
}
