/*
 * Keeps user-chosen channel-name to EPG-ID mappings in private SharedPreferences and mirrors them
 * in a concurrent in-memory map. The map is filled once at construction, and all reads are served
 * from it. Writes update the map first and then persist asynchronously under a prefixed key.
 * getInstance shares one instance built from the application context.
 */
package com.dm.dmplayer.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * 管理频道名稱到 EPG ID 的自訂映射。
 * 此類封裝了對 SharedPreferences 的持久化訪問。
 */
class ChannelEpgMappingManager(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // 內存映射以提供快速查找
    private val mappingsCache = ConcurrentHashMap<String, String>()

    /**
     * This block runs after the preference and cache fields above are initialized; moved above
     * them, it would run before those fields exist.
     */
    init {
        loadMappingsFromPrefs()
    }

    private fun loadMappingsFromPrefs() {
        mappingsCache.clear()
        // Only String values under the prefix are loaded, with the prefix stripped, so
        // "channel_map_News" becomes key "News"; other entries are ignored.
        sharedPreferences.all.forEach { (key, value) ->
            if (key.startsWith(KEY_PREFIX) && value is String) {
                mappingsCache[key.substring(KEY_PREFIX.length)] = value
                Log.d(TAG, "Loaded mapping: ${key.substring(KEY_PREFIX.length)} -> $value")
            }
        }
        Log.d(TAG, "Loaded ${mappingsCache.size} custom channel mappings")
    }

    /**
     * 為給定的頻道名稱獲取自訂 EPG ID。
     * @param channelName 正在顯示的頻道名稱。
     * @return 自訂 EPG ID 如果存在，否則為 null。
     */
    fun getEpgNameForChannel(channelName: String): String? {
        return mappingsCache[channelName]
    }

    /**
     * 設定頻道名稱到 EPG ID 的自訂映射。
     * @param channelName 正在顯示的頻道名稱。
     * @param epgName 自訂 EPG ID。
     */
    fun setEpgNameForChannel(channelName: String, epgName: String) {
        // Updating the cache first makes the value readable at once, before apply finishes writing
        // to disk; an existing mapping for the same name is overwritten.
        mappingsCache[channelName] = epgName
        sharedPreferences.edit()
            .putString("$KEY_PREFIX$channelName", epgName)
            .apply() // Use apply for asynchronous write
        Log.d(TAG, "Saved mapping: $channelName -> $epgName")
    }

    /**
     * 從內存映射獲取所有自訂映射的副本。
     * @return 包含所有自訂映射的映射 (channelName -> epgName)。
     */
    fun getAllMappings(): Map<String, String> {
        // This returns a snapshot copy, so later set or clear calls do not change it.
        return mappingsCache.toMap()
    }

    /**
     * 清除給定頻道的自定映射。
     */
    fun clearMapping(channelName: String) {
        // Clearing a channel with no mapping changes nothing.
        mappingsCache.remove(channelName)
        sharedPreferences.edit().remove("$KEY_PREFIX$channelName").apply()
        Log.d(TAG, "Cleared mapping for: $channelName")
    }

    companion object {
        private const val PREFS_NAME = "channel_epg_mappings"
        private const val KEY_PREFIX = "channel_map_"
        private const val TAG = "ChannelEpgMappingMgr"

        @Volatile
        private var instance: ChannelEpgMappingManager? = null

        fun getInstance(context: Context): ChannelEpgMappingManager {
            // Double-checked locking with @Volatile builds the instance once. The context passed
            // on later calls is ignored.
            return instance ?: synchronized(this) {
                instance ?: ChannelEpgMappingManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
