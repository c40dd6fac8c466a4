/*
 * Replaces the matcher's channel-name registry and starts an EPG load if none is cached or
 * running.
 */
package com.dm.dmplayer.service

import android.util.Log

suspend fun EpgService.preloadEpgData(channelNames: List<String>) {
    Log.d("EpgService", "Preloading EPG data for ${channelNames.size} channels from /content")
    
    if (channelNames.isEmpty()) {
        Log.w("EpgService", "No channel names provided from /content, EPG matching will be limited")
        return
    }
    

    // Clearing first makes the new list replace earlier names instead of adding to them.
    channelMatcher.clearChannels()
    

    Log.d("EpgService", "Channel samples: ${channelNames.take(10).joinToString(", ")}")
    

    channelMatcher.addChannels(channelNames)
    
    // Skipping while a load runs avoids a second parse thread.
    if (epgDataCache.isEmpty() && !isLoadingData) {
        startBackgroundLoading()
    } else {
        Log.d("EpgService", "EPG cache has ${epgDataCache.size} entries, skipping load")
    }
}
