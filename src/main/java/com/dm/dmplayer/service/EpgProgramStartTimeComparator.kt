package com.dm.dmplayer.service

import com.dm.dmplayer.model.EpgProgram

// Orders programs by ascending start time
class EpgProgramStartTimeComparator : Comparator<EpgProgram> {
    /**
     * Equal start times compare as 0, so their order is left to the sort.
     */
    override fun compare(a: EpgProgram, b: EpgProgram): Int =
        compareValues(a.startTimeMs, b.startTimeMs)
}
