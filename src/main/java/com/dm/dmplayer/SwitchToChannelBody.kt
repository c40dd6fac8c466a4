package com.dm.dmplayer

import android.util.Log
import com.dm.dmplayer.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-fetches the channel on the IO dispatcher and continues the switch with it, falling back
 * to the given channel when it isn't found or the lookup fails.
 */
internal suspend fun LiveTvPlayerActivity.switchToChannelBody(channel: Channel, oldChannelId: Long, keepGuideOpen: Boolean) {
    try {
        // The lookup runs on IO; continueChannelSwitch runs back on the caller's context.
        val exactChannel = withContext(Dispatchers.IO) { exactChannel(channel) }
        continueChannelSwitch(exactChannel ?: channel, oldChannelId, keepGuideOpen)
    } catch (e: Exception) {
        Log.e("LiveTvPlayerActivity", "Error getting exact channel", e)
        // A failed lookup still switches, using the channel as passed.
        continueChannelSwitch(channel, oldChannelId, keepGuideOpen)
    }
}
