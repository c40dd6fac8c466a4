package com.dm.dmplayer

import com.dm.dmplayer.model.Channel

/**
 * Re-fetches a channel from the repository by its id.
 */
internal suspend fun LiveTvPlayerActivity.exactChannel(channel: Channel): Channel? {
    // Only the id is used; other fields of the argument are ignored.
    return repository.getChannelById(channel.id)
}
