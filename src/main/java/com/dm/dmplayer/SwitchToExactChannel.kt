package com.dm.dmplayer

import android.util.Log
import com.dm.dmplayer.model.Channel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-fetches the channel on the IO dispatcher and continues the switch with it, falling back
 * to the given channel when it isn't found or the lookup fails.
 */
internal suspend fun LiveTvPlayerActivity.switchToExactChannel(channel: Channel, oldChannelId: Long, keepGuideOpen: Boolean) {
    val exactChannel = try {
        // The lookup runs on IO; continueChannelSwitch runs back on the caller's context.
        withContext(Dispatchers.IO) { exactChannel(channel) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("LiveTvPlayerActivity", "Error getting exact channel", e)
        // A failed lookup still switches, using the channel as passed.
        null
    }
    continueChannelSwitch(exactChannel ?: channel, oldChannelId, keepGuideOpen)
}
