package com.dm.dmplayer

import com.dm.dmplayer.model.Channel

/**
 * Loads the channel list used by the player.
 */
internal suspend fun LiveTvPlayerActivity.fetchPlayerChannels(): List<Channel> {
    // Suspends without switching dispatcher; the caller picks the thread.
    return repository.getChannelsForPlayer()
}
