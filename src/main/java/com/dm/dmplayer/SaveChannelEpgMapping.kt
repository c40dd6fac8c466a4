package com.dm.dmplayer

/**
 * Stores the chosen EPG channel for the given channel name; returns whether it succeeded.
 */
internal suspend fun LiveTvPlayerActivity.saveChannelEpgMapping(channelName: String, epgChannelName: String): Boolean {
    // The mapping is keyed by the channel's name rather than its id.
    return repository.setChannelEpgMapping(channelName, epgChannelName)
}
