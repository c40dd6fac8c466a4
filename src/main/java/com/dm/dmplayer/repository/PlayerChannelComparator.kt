package com.dm.dmplayer.repository

import com.dm.dmplayer.model.Channel

// Orders the player's channel list by name ignoring case; channels sharing a name keep id order
class PlayerChannelComparator : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        val byName = a.name.compareTo(b.name, ignoreCase = true)
        return if (byName != 0) byName else compareValues(a.id, b.id)
    }
}
