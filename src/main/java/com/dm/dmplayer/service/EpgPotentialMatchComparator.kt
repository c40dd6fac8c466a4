package com.dm.dmplayer.service

// Orders match candidates by descending score
class EpgPotentialMatchComparator : Comparator<Pair<String, Double>> {
    /**
     * Arguments are swapped so higher scores sort first. Equal scores compare as 0.
     */
    override fun compare(a: Pair<String, Double>, b: Pair<String, Double>): Int =
        compareValues(b.second, a.second)
}
