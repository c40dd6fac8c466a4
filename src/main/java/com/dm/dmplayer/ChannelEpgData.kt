package com.dm.dmplayer

import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.model.EpgProgram

/**
 * True when the channel carries at least one EPG program.
 */
internal val Channel.hasEpgData: Boolean
    get() = !epgPrograms.isNullOrEmpty()

/**
 * Channel is immutable, so this returns a copy holding the given programs.
 */
internal fun applyEpgProgramsToChannel(channel: Channel, epgPrograms: List<EpgProgram>): Channel {
    return channel.copy(epgPrograms = epgPrograms)
}
