package com.dm.dmplayer.repository

import com.dm.dmplayer.model.Channel

// Orders a category's channels: those with EPG programs first, then by name ignoring case
class ChannelComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        val aHasEpg = !a.epgPrograms.isNullOrEmpty()
        val bHasEpg = !b.epgPrograms.isNullOrEmpty()
        // Arguments are swapped so true (has EPG) sorts before false.
        val byEpg = compareValues(bHasEpg, aHasEpg)
        return if (byEpg != 0) byEpg else a.name.compareTo(b.name, ignoreCase = true)
    }
}
