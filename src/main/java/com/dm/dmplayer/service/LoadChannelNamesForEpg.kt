/*
 * Fetches the repository's channel names used for EPG matching.
 */
package com.dm.dmplayer.service

import com.dm.dmplayer.repository.LiveTvRepository

suspend fun loadChannelNamesForEpg(repository: LiveTvRepository): List<String> {
    return repository.getAllChannelsForEpg()
}
