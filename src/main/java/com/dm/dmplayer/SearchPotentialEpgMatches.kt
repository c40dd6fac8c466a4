package com.dm.dmplayer

/**
 * Looks up possible EPG channel names for the query, each paired with its match score.
 */
internal suspend fun LiveTvPlayerActivity.searchPotentialEpgMatches(query: String): List<Pair<String, Double>> {
    // Ordering and score range come from the repository; nothing is filtered here.
    return repository.getPotentialEpgMatches(query)
}
