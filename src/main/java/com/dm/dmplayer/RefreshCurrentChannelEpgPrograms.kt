package com.dm.dmplayer

import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.model.EpgProgram

/**
 * Loads the EPG programs for the current channel.
 */
internal suspend fun LiveTvPlayerActivity.refreshCurrentChannelEpgPrograms(currentChannel: Channel): List<EpgProgram> {
    // Suspends without switching dispatcher; the caller picks the thread.
    return repository.getEpgForChannel(currentChannel)
}
