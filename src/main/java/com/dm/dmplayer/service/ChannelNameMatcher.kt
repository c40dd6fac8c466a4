package com.dm.dmplayer.service

import android.util.Log
import java.util.Locale

/**
 * Utility class for matching channel names between different sources
 * Handles fuzzy matching and normalization of channel names
 */
class ChannelNameMatcher {

    companion object {
        private const val TAG = "ChannelNameMatcher"

        // Minimum similarity score (0.0-1.0) for a match to be considered valid
        private const val MATCH_THRESHOLD = 0.8
    }

    private val commonVariations = mapOf(
        "HD" to "",
        "SD" to "",
        "FHD" to "",
        "4K" to "",
        "UHD" to "",
        "EAST" to "",
        "WEST" to "",
        "CENTRAL" to "",
        "PACIFIC" to "",
        "NATIONAL" to "",
        "PLUS" to "+",
        "+" to "PLUS",
        "CHANNEL" to "",
        "CH" to "",
        "TV" to ""
    )

    // Map of known channel name transformations (format: "abbreviation" -> ["full name"])
    private val knownTransformations = mapOf(
        "NBC" to listOf("NATIONAL BROADCASTING COMPANY"),
        "ABC" to listOf("AMERICAN BROADCASTING COMPANY"),
        "CBS" to listOf("COLUMBIA BROADCASTING SYSTEM"),
        "FOX" to listOf("FOX BROADCASTING COMPANY"),
        "CNN" to listOf("CABLE NEWS NETWORK"),
        "ESPN" to listOf("ENTERTAINMENT SPORTS PROGRAMMING NETWORK")
    )

    // Cache for normalized channel names to improve performance
    private val normalizedNameCache = mutableMapOf<String, String>()

    /**
     * Find the best matching EPG channel name for a given channel name
     * @param channelName The channel name to find a match for
     * @param availableEpgChannels List of available EPG channel names
     * @param mappingManager Optional mapping manager to check for custom mappings
     * @return The best matching channel name or null if no good match is found
     */
    fun findBestMatch(
        channelName: String, 
        availableEpgChannels: List<String>,
        mappingManager: ChannelEpgMappingManager?
    ): String? {
        // Step 1: Check for custom mapping first (highest priority)
        if (mappingManager != null) {
            // A stored mapping is only used when its EPG name is in the list. Otherwise matching
            // falls through to the normalized steps.
            val customMapping = mappingManager.getEpgNameForChannel(channelName)
            if (customMapping != null) {
                // Verify that the mapped channel exists in available EPG channels
                if (availableEpgChannels.contains(customMapping)) {
                    Log.d(TAG, "Using custom mapping for $channelName -> $customMapping")
                    return customMapping
                } else {
                    Log.w(TAG, "Custom mapping for $channelName -> $customMapping exists but EPG name not found")
                    // Continue with other matching methods
                }
            }
        }

        // Step 2: Normalize the input channel name
        val normalizedChannelName = normalizeChannelName(channelName)

        // Step 3: Try exact match after normalization
        val exactMatch = availableEpgChannels.find { epgName ->
            normalizeChannelName(epgName) == normalizedChannelName
        }

        if (exactMatch != null) {
            Log.d(TAG, "Found exact normalized match: $channelName -> $exactMatch")
            return exactMatch
        }

        // Step 4: Try substring match (starts with)
        val startsWithMatch = availableEpgChannels.find { epgName ->
            val normalizedEpgName = normalizeChannelName(epgName)
            // Prefixes are checked both ways, so "ESPN" and "ESPN2" match in either role. The
            // first entry in list order wins, even if a later one is closer. A name that
            // normalizes to "" is no prefix of anything.
            normalizedChannelName.isNotEmpty() && normalizedEpgName.isNotEmpty() &&
            (normalizedEpgName.startsWith(normalizedChannelName) || 
            normalizedChannelName.startsWith(normalizedEpgName))
        }

        if (startsWithMatch != null) {
            Log.d(TAG, "Found starts-with match: $channelName -> $startsWithMatch")
            return startsWithMatch
        }

        // Step 5: Try fuzzy match with similarity score
        val matches = availableEpgChannels.map { epgName ->
            val normalizedEpgName = normalizeChannelName(epgName)
            val similarity = calculateSimilarity(normalizedChannelName, normalizedEpgName)
            epgName to similarity
        }

        // sortedByDescending is stable, so equal scores keep their list order.
        val bestMatches = matches.sortedByDescending { it.second }

        // Example: "CNBC" vs "CNBX" has distance 1 of 4, giving 0.75, which is rejected.
        // "DISCOVERY" vs "DISCOVERI" gives 1 − 1/9 ≈ 0.89, which is accepted.
        if (bestMatches.isNotEmpty() && bestMatches[0].second >= MATCH_THRESHOLD) {
            Log.d(TAG, "Found fuzzy match: $channelName -> ${bestMatches[0].first} (score: ${bestMatches[0].second})")
            return bestMatches[0].first
        }

        Log.d(TAG, "No match found for: $channelName")
        return null
    }

    /**
     * Get the top potential matches for a channel, useful for suggestions
     * @param channelName The channel name to find matches for
     * @param availableEpgChannels List of available EPG channel names
     * @param limit Maximum number of matches to return
     * @return List of pairs (channel name, similarity score)
     */
    fun getPotentialMatches(channelName: String, availableEpgChannels: List<String>, limit: Int = 5): List<Pair<String, Double>> {
        // Unlike findBestMatch, this applies no custom mapping and no threshold. A negative limit
        // makes take throw IllegalArgumentException.
        val normalizedChannelName = normalizeChannelName(channelName)

        val matches = availableEpgChannels.map { epgName ->
            val normalizedEpgName = normalizeChannelName(epgName)
            val similarity = calculateSimilarity(normalizedChannelName, normalizedEpgName)
            epgName to similarity
        }

        return matches.sortedByDescending { it.second }.take(limit)
    }

    /**
     * Normalize a channel name for better matching by applying common transformations
     */
    fun normalizeChannelName(name: String): String {
        // Check cache first for performance
        normalizedNameCache[name]?.let { return it }

        // Locale.US keeps the uppercasing independent of the device language. Accented letters
        // stay non-ASCII and become spaces on the next line.
        val upperName = name.uppercase(Locale.US)

        // Replace all non-alphanumeric with spaces
        val cleaned = upperName.replace(Regex("[^A-Z0-9 ]"), " ")

        // Remove extra spaces
        val trimmed = cleaned.replace(Regex("\\s+"), " ").trim()

        // Apply common variations replacement
        var normalized = trimmed
        // mapOf keeps insertion order, so variations apply in the listed order, each one to the
        // result of the previous. Only whole words are replaced, and spaces are tidied again
        // after each one, so a name that is exactly a variation (e.g. "HD") becomes its
        // replacement too. Example: "espn-hd" → "ESPN HD" → "ESPN", while "CityTV" stays whole.
        commonVariations.forEach { (variation, replacement) ->
            normalized = normalized
                .replace(Regex("(?<!\\S)${Regex.escape(variation)}(?!\\S)"), replacement)
                .replace(Regex("\\s+"), " ").trim()
        }

        // Apply known transformations (both directions)
        knownTransformations.forEach { (abbr, fullForms) ->
            if (normalized == abbr) {
                // For exact abbreviation matches
                fullForms.forEach { fullForm ->
                    // Cache full form -> abbreviation mapping
                    normalizedNameCache[fullForm] = normalized
                }
            } else {
                // Check if it's a full form that should be converted to abbreviation
                for (fullForm in fullForms) {
                    // The name is compared before and after the variations are stripped, since
                    // a full form may hold one (NATIONAL); only a whole-name match is shortened.
                    if (normalized == fullForm || trimmed == fullForm) {
                        normalized = abbr
                        break
                    }
                }
            }
        }

        // Final cleanup
        normalized = normalized.trim()

        // Cache for future use
        normalizedNameCache[name] = normalized

        return normalized
    }

    /**
     * Calculate similarity between two strings using Levenshtein distance
     * Returns a value between 0.0 (completely different) and 1.0 (identical)
     */
    private fun calculateSimilarity(s1: String, s2: String): Double {
        // Handling empty strings here avoids dividing by a zero maxLength below.
        if (s1.isEmpty() || s2.isEmpty()) return if (s1.isEmpty() && s2.isEmpty()) 1.0 else 0.0

        // Compute Levenshtein distance
        val distance = levenshteinDistance(s1, s2)

        // Convert distance to similarity score (0.0-1.0)
        val maxLength = maxOf(s1.length, s2.length)
        // The result is always within 0.0–1.0, because the distance never exceeds the longer
        // length.
        return 1.0 - (distance.toDouble() / maxLength)
    }

    /**
     * Compute Levenshtein distance between two strings
     */
    private fun levenshteinDistance(s1: String, s2: String): Int {
        val len1 = s1.length
        val len2 = s2.length

        // Create distance matrix
        val dp = Array(len1 + 1) { IntArray(len2 + 1) }

        // Initialize first row and column
        for (i in 0..len1) dp[i][0] = i
        // Row 0 and column 0 hold the cost of building a prefix from nothing, one edit per
        // character.
        for (j in 0..len2) dp[0][j] = j

        // Fill the matrix
        for (i in 1..len1) {
            for (j in 1..len2) {
                val cost = if (s1[i - 1] == s2[j - 1]) 0 else 1
                dp[i][j] = minOf(
                    dp[i - 1][j] + 1,      // deletion
                    dp[i][j - 1] + 1,      // insertion
                    dp[i - 1][j - 1] + cost // substitution
                )
            }
        }

        // The full (len1+1)×(len2+1) table is kept, so memory grows with the product of both
        // lengths.
        return dp[len1][len2]
    }
}
