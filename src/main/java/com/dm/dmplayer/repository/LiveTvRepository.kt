/*
 * Fetches live TV content from a remote API, keeps only playlist items that have both a name and a
 * stream URL, attaches EPG programs from EpgService, and caches the results in companion state for
 * 24 hours. getChannels returns channels grouped under each playlist as (id, name, channels)
 * triples, while getChannelsForPlayer returns one flat sorted list. Both check the cache first,
 * fetch through the lazily built Retrofit api, then store their own list along with one shared
 * timestamp. getChannelById searches the player list, so it reuses that cache. Every suspend
 * method catches exceptions and returns an empty list, null or false instead of throwing.
 */
package com.dm.dmplayer.repository

import android.content.Context
import android.util.Log
import com.dm.dmplayer.api.LiveTvService
import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.model.EpgProgram
import com.dm.dmplayer.model.PlaylistItem
import com.dm.dmplayer.service.EpgService
import com.dm.dmplayer.util.TokenManager
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * getInstance keeps one shared instance. The caches live in the companion rather than on the
 * instance, so any instance reads and writes the same cached lists.
 */
class LiveTvRepository(private val context: Context) {

    private val TAG = "LiveTvRepository"
    private val epgService = EpgService.getInstance(context)
    /**
     * Internal, so code in this module can reach it; the interceptor built in api receives this
     * repository object.
     */
    internal val tokenManager = TokenManager(context)

    companion object {
        private var instance: LiveTvRepository? = null
        // Zero means the cache was never filled or was cleared. Both cached lists share this one
        // timestamp.
        private var lastCacheTime: Long = 0
        // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
        private const val CACHE_EXPIRATION: Long = 24 * 60 * 60 * 1000

        // Each triple holds a category id, a category name and that category's sorted channels, in
        // the order the playlists arrived.
        private var cachedChannelsByCategory: List<Triple<Long, String, List<Channel>>> = emptyList()
        private var cachedChannelsForPlayer: List<Channel> = emptyList()

        @Synchronized
        fun getInstance(context: Context): LiveTvRepository {
            if (instance == null) {
                // Holding the application context keeps the long-lived singleton from retaining a
                // shorter-lived context that a caller passes in.
                instance = LiveTvRepository(context.applicationContext)
            }
            return instance!!
        }

        fun clearCache() {
            // After this, the next call to either getter fetches from the network again.
            cachedChannelsByCategory = emptyList()
            cachedChannelsForPlayer = emptyList()
            lastCacheTime = 0
        }

        fun hasCachedData(): Boolean {
            // True when either list is filled and fresh, so it does not tell which of the two
            // lists is available.
            return isCacheValid()
        }

        private fun isCacheValid(): Boolean {
            // Example: if the cache was stamped at T, it is valid while now − T < 86,400,000. A
            // reading at T + 86,400,000 is stale.
            return lastCacheTime > 0 &&
                    System.currentTimeMillis() - lastCacheTime < CACHE_EXPIRATION &&
                    (cachedChannelsByCategory.isNotEmpty() || cachedChannelsForPlayer.isNotEmpty())
        }
    }

    // Channels grouped by category
    suspend fun getChannels(): List<Triple<Long, String, List<Channel>>> = withContext(Dispatchers.IO) {
        // Validity only needs one list to be non-empty, so if just the player list were filled,
        // isCacheValid alone would return an empty category list. The second check forces a fetch
        // in that case.
        if (isCacheValid() && cachedChannelsByCategory.isNotEmpty()) {
            Log.d(TAG, "Returning ${cachedChannelsByCategory.size} cached channel categories")
            return@withContext cachedChannelsByCategory
        }

        try {
            Log.d(TAG, "================== FETCHING CHANNELS WITH CATEGORIES ==================")
            // The first access to api builds the Retrofit client here, on the IO dispatcher.
            val response = api.getLiveContent()

            // A non-success status or a missing body returns an empty list and leaves the cache
            // untouched, so the next call tries again.
            if (response.isSuccessful && response.body() != null) {
                val liveContent = response.body()!!
                Log.d(TAG, "Received ${liveContent.playlists.size} playlists and ${liveContent.playlistItems.size} items")

                // First filter for valid channels, then extract names
                val validItems = liveContent.playlistItems.filter { isLiveTvChannel(it) }
                // distinct means a name shared by several items is preloaded only once.
                val channelNames = validItems.mapNotNull { it.name }.distinct()
                Log.d(TAG, "Found ${channelNames.size} VALID Live TV channel names")
                Log.d(TAG, "Channel names sample: ${channelNames.take(5).joinToString(", ")}")

                epgService.preloadEpgData(channelNames)
                Log.d(TAG, "Waiting for EPG data to load...")
                // A fixed one-second pause after the preload is started. Together with the pause
                // below, every uncached call takes at least three seconds.
                delay(1000)

                // Filter playlist items for only valid live TV channels
                val channels = liveContent.playlistItems
                    .filter { isLiveTvChannel(it) }
                    .map { item ->
                        val channelId = item.id?.toLongOrNull() ?: Random().nextLong()
                        Log.d(TAG, "Creating channel from item: ${item.name} (ID: ${item.id})")
                        Log.d(TAG, "Raw item data - playlistId: ${item.playlistId}, videoUrl: ${item.videoUrl}")
                        Log.d(TAG, "DRM data - drmProtected: ${item.drmProtected}, clearKey: ${item.clearKey?.let { "<redacted>" }}")
                        Log.d(TAG, "User-Agent: ${item.userAgent}")

                        // The id falls back to a random long when the item id is not numeric. Such
                        // an id changes on every fetch.
                        Channel(
                            id = channelId,
                            name = item.name ?: "Unknown Channel",
                            logoUrl = item.imageUrl ?: "",
                            streamUrl = item.videoUrl ?: "",
                            epgPrograms = null,
                            isDrmProtected = item.drmProtected,
                            clearKey = item.clearKey,
                            userAgent = item.userAgent
                        )
                    }

                Log.d(TAG, "Created ${channels.size} VALID live TV channel objects")

                // A second fixed pause of two seconds, before the EPG lookup.
                delay(2000)

                // The result is looked up below by Channel.id, so channels whose ids were drawn at
                // random are matched only if EpgService keys its result the same way.
                val epgData = epgService.getEpgForChannels(channels)
                Log.d(TAG, "Retrieved EPG data for ${epgData.size} channels out of ${channels.size} total")

                for ((channelId, programs) in epgData) {
                    // Used only for logging. With duplicate ids, find names the first matching
                    // channel.
                    val channelName = channels.find { it.id == channelId }?.name
                    Log.d(TAG, "EPG DATA - Channel: $channelName (ID: $channelId) has ${programs.size} programs")
                    if (programs.isNotEmpty()) {
                        val sampleProgram = programs.first()
                        Log.d(TAG, "EPG SAMPLE - Title: ${sampleProgram.title}, Time: ${sampleProgram.getFormattedStartTime()}-${sampleProgram.getFormattedEndTime()}")
                    }
                }

                // In this method a channel with no programs keeps epgPrograms as null. The player
                // path stores an empty list instead.
                val channelsWithEpg = channels.map { channel ->
                    val programs = epgData[channel.id] ?: emptyList()
                    if (programs.isNotEmpty()) {
                        Log.d(TAG, "ASSIGNING ${programs.size} EPG programs to channel ${channel.name}")
                        channel.copy(epgPrograms = programs)
                    } else {
                        Log.d(TAG, "NO EPG data for channel ${channel.name} (ID: ${channel.id})")
                        channel
                    }
                }

                // Group channels by playlist/category
                val result = liveContent.playlists.map { playlist ->
                    val categoryId = playlist.id?.toLongOrNull() ?: 0L
                    val categoryName = playlist.name ?: "Uncategorized"

                    // A channel is placed by its own source item: channels were built from
                    // validItems in order, so both share an index, whatever the item's id.
                    val channelsInCategory = channelsWithEpg.filterIndexed { index, _ ->
                        // Only match against valid channels
                        val originalItem = validItems[index]
                        originalItem.playlistId == playlist.id
                    }

                    val sortedChannels = channelsInCategory.sortedWith(ChannelComparator())
                    // Counts only channels whose program list is non-null and non-empty.
                    val channelsWithEpgCount = sortedChannels.count { !it.epgPrograms.isNullOrEmpty() }

                    Log.d(TAG, "Category '$categoryName' has ${sortedChannels.size} channels (ID: $categoryId), $channelsWithEpgCount with EPG")

                    Triple(categoryId, categoryName, sortedChannels)
                }

                Log.d(TAG, "Returning ${result.size} categories with channels")
                Log.d(TAG, "================== END FETCHING CHANNELS ==================")

                // Only the category list is written, but the shared timestamp restarts the 24-hour
                // window for the player list as well.
                cachedChannelsByCategory = result
                lastCacheTime = System.currentTimeMillis()
                Log.d(TAG, "Updated cache with ${result.size} categories")

                result
            } else {
                Log.e(TAG, "Error fetching live content: ${response.code()}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting channels with categories", e)
            // Any exception, including one from EpgService, gives an empty result and leaves the
            // cache unchanged.
            emptyList()
        }
    }

    // Flattened channels list for player with all EPG data
    suspend fun getChannelsForPlayer(): List<Channel> = withContext(Dispatchers.IO) {
        // Same double check as in getChannels: the shared validity test passes if either list is
        // filled.
        if (isCacheValid() && cachedChannelsForPlayer.isNotEmpty()) {
            Log.d(TAG, "Returning ${cachedChannelsForPlayer.size} cached channels for player")
            return@withContext cachedChannelsForPlayer
        }

        try {
            Log.d(TAG, "Fetching channels for player")
            val response = api.getLiveContent()

            if (response.isSuccessful && response.body() != null) {
                val liveContent = response.body()!!

                // DEBUG: Check for duplicate channel names
                val duplicateNames = liveContent.playlistItems
                    .filter { !it.name.isNullOrEmpty() }
                    .groupBy { it.name!! }
                    .filter { it.value.size > 1 }

                duplicateNames.forEach { (name, items) ->
                    Log.w(TAG, "⚠️ DUPLICATE CHANNEL NAME FOUND: '$name' has ${items.size} channels:")
                    items.forEach { item ->
                        val channelId = item.id?.toLongOrNull() ?: 0L
                        Log.w(TAG, "  - Channel ID: ${item.id} (long: $channelId), URL: ${item.videoUrl}, DRM: ${item.drmProtected}")
                    }
                }

                // Filter playlist items for only valid live TV channels
                val validChannels = liveContent.playlistItems
                    .filter { isLiveTvChannel(it) }
                Log.d(TAG, "Found ${validChannels.size} valid live TV channels out of ${liveContent.playlistItems.size} total")

                val channels = validChannels
                    .map { item ->
                        val channelId = item.id?.toLongOrNull() ?: Random().nextLong()

                        Channel(
                            id = channelId,
                            originalId = item.id ?: "",
                            name = item.name ?: "Unknown Channel",
                            logoUrl = item.imageUrl ?: "",
                            streamUrl = item.videoUrl ?: "",
                            epgPrograms = null,
                            isDrmProtected = item.drmProtected,
                            clearKey = item.clearKey,
                            userAgent = item.userAgent
                        )
                    }

                val epgData = epgService.getEpgForChannels(channels)
                Log.d(TAG, "Retrieved EPG data for ${epgData.size} channels")

                val channelsWithEpg = channels.map { channel ->
                    val programs = epgData[channel.id] ?: emptyList()

                    if (programs.isNotEmpty()) {
                        Log.d(TAG, "Player channel ${channel.name} has ${programs.size} EPG programs")
                    }

                    // Every channel gets a list here, so the player list never holds null
                    // epgPrograms; channels without data carry an empty list.
                    channel.copy(epgPrograms = programs)
                }

                val sortedChannels = channelsWithEpg.sortedWith(PlayerChannelComparator())
                Log.d(TAG, "Returning ${sortedChannels.size} channels with EPG data")

                // Writes only the player list, but the shared timestamp also refreshes validity
                // for the category list.
                cachedChannelsForPlayer = sortedChannels
                lastCacheTime = System.currentTimeMillis()
                Log.d(TAG, "Updated player channels cache with ${sortedChannels.size} channels")

                sortedChannels
            } else {
                Log.e(TAG, "Error fetching live content: ${response.code()}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting channels for player", e)
            emptyList()
        }
    }

    suspend fun getChannelById(channelId: Long): Channel? = withContext(Dispatchers.IO) {
        try {
            // Served from the player cache when it is fresh; otherwise this triggers a full fetch
            // with EPG lookup.
            val allChannels = getChannelsForPlayer()
            // Returns the first channel with that id. A missing id gives null.
            val channel = allChannels.find { it.id == channelId }

            if (channel != null) {
                // Names containing this text get a more detailed log entry. The returned value is
                // the same either way.
                if (channel.name.contains("A&E")) {
                    Log.d(TAG, "🎯 REQUESTED A&E CHANNEL: '${channel.name}' (ID: ${channel.id}, Original ID: ${channel.originalId})")
                    Log.d(TAG, "  - DRM: ${channel.isDrmProtected}, ClearKey: ${channel.clearKey?.let { "<redacted>" }}")
                    Log.d(TAG, "  - URL: ${channel.streamUrl}")
                    Log.d(TAG, "  - UserAgent: ${channel.userAgent}")
                } else {
                    Log.d(TAG, "Requested channel: ${channel.name} (ID: ${channel.id}, Original ID: ${channel.originalId})")
                }
            } else {
                Log.w(TAG, "⚠️ Channel with ID $channelId not found!")
            }

            return@withContext channel
        } catch (e: Exception) {
            Log.e(TAG, "Error getting channel by ID: $channelId", e)
            // Null here, as for an unknown id, so callers cannot tell a failure from a missing
            // channel.
            null
        }
    }

    suspend fun getEpgForChannel(channel: Channel): List<EpgProgram> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Getting EPG data for channel: ${channel.name} (ID: ${channel.id})")

            // The mapping is looked up only for the log line that follows; the programs come from
            // the call below.
            val customMapping = epgService.getCustomMappingForChannel(channel.name)
            Log.d(TAG, "Custom mapping for ${channel.name}: ${customMapping ?: "None"}")

            val programs = epgService.getEpgForChannel(channel)
            Log.d(TAG, "Retrieved ${programs.size} EPG programs for channel ${channel.name}")

            if (programs.isNotEmpty()) {
                val sampleProgram = programs.first()
                Log.d(TAG, "SAMPLE PROGRAM: ${sampleProgram.title} (${sampleProgram.getFormattedStartTime()}-${sampleProgram.getFormattedEndTime()})")
            }

            return@withContext programs
        } catch (e: Exception) {
            Log.e(TAG, "Error getting EPG for channel ${channel.name}", e)
            emptyList()
        }
    }

    /**
     * No cache is used here: each call makes a fresh request. The filter and distinct match the
     * name list that getChannels preloads.
     */
    suspend fun getAllChannelsForEpg(): List<String> = withContext(Dispatchers.IO) {
        try {
            val response = api.getLiveContent()

            if (response.isSuccessful && response.body() != null) {
                val liveContent = response.body()!!

                // Only return names of valid live TV channels
                val channelNames = liveContent.playlistItems
                    .filter { isLiveTvChannel(it) }
                    .mapNotNull { it.name }
                    .distinct()

                Log.d(TAG, "Found ${channelNames.size} valid live TV channel names for EPG matching")
                // Not-found and failure both produce an empty list; only the log tells them apart.
                return@withContext channelNames
            } else {
                Log.e(TAG, "Failed to get channel names: ${response.code()}")
                return@withContext emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching channel names for EPG", e)
            return@withContext emptyList()
        }
    }

    // A live TV channel needs both a name and a stream URL
    private fun isLiveTvChannel(item: PlaylistItem): Boolean {
        // isNullOrBlank rejects whitespace-only values as well, so a name of "  " fails.
        val hasName = !item.name.isNullOrBlank()
        val hasStreamUrl = !item.videoUrl.isNullOrBlank()

        val isValidChannel = hasName && hasStreamUrl

        // Logs each item every time it is checked. getChannels checks every item twice, once for
        // the names and once for the channels.
        if (isValidChannel) {
            Log.d(TAG, "Valid channel: ${item.name} (ID: ${item.id}) | DRM: ${item.drmProtected} | ClearKey: ${item.clearKey?.let { "<redacted>" }}")
        }

        if (!isValidChannel) {
            Log.d(TAG, "Filtering out invalid channel: ${item.name} (Has name: $hasName, Has URL: $hasStreamUrl)")
        }

        return isValidChannel
    }

    // EPG management functions
    suspend fun getPotentialEpgMatches(channelName: String, limit: Int = 5): List<Pair<String, Double>> = withContext(Dispatchers.IO) {
        try {
            return@withContext epgService.getPotentialEpgMatches(channelName, limit)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting potential EPG matches for $channelName", e)
            return@withContext emptyList()
        }
    }

    /**
     * True only means the service call returned without throwing; any exception is logged and
     * turned into false.
     */
    suspend fun setChannelEpgMapping(channelName: String, epgName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            epgService.setChannelEpgMapping(channelName, epgName)
            return@withContext true
        } catch (e: Exception) {
            Log.e(TAG, "Error setting channel EPG mapping", e)
            return@withContext false
        }
    }

    /**
     * Built by lazy on first access and then reused for all requests. The token interceptor
     * receives this repository so it can add auth to each request.
     */
    private val api by lazy {
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(TokenInterceptor(this@LiveTvRepository))
            .build()

        Retrofit.Builder()
            .baseUrl("https://media-api.example/api/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LiveTvService::class.java)
    }
}
