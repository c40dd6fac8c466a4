/*
 * Returns one channel's upcoming EPG programs from the service's in-memory cache. It tries
 * candidate cache keys in order: the user's custom mapping, the normalized name, a
 * case-insensitive key match, then fuzzy matching. The first non-empty hit is trimmed to the time
 * window.
 */
package com.dm.dmplayer.service

import android.util.Log
import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.model.EpgProgram

suspend fun EpgService.lookupEpgForChannel(
    channel: Channel,
    hoursWindow: Int
): List<EpgProgram> {

    val channelName = channel.name
    Log.d("EpgService", "Looking for EPG data for channel: $channelName")
    

    // A custom mapping wins only if its cache entry exists and has programs. Otherwise the lookup
    // falls through to name matching.
    val customMappedEpgName = mappingManager.getEpgNameForChannel(channelName)
    if (customMappedEpgName != null) {
        Log.d("EpgService", "Found custom mapping for $channelName -> $customMappedEpgName")
        

        val customMappedPrograms = epgDataCache[customMappedEpgName]
        if (customMappedPrograms != null && customMappedPrograms.isNotEmpty()) {
            Log.d("EpgService", "Using custom mapping: Found ${customMappedPrograms.size} programs for $channelName via $customMappedEpgName")
            return filterProgramsByTimeWindow(customMappedPrograms, hoursWindow)
        }
    }
    

    // For example, "Discovery HD" lowercases, drops " hd" and keeps only letters and digits,
    // giving "discovery".
    val normalizedName = getNormalizedChannelName(channelName)
    Log.d("EpgService", "Normalized channel name: $normalizedName")
    

    var programs = epgDataCache[normalizedName]
    

    // Cache keys are the app's original channel names, so "discovery" can miss "Discovery". The
    // case-insensitive scan catches that before the costlier fuzzy search.
    if (programs.isNullOrEmpty()) {
        val matchingKey = epgDataCache.keys.find { it.equals(normalizedName, ignoreCase = true) }
        if (matchingKey != null) {
            Log.d("EpgService", "Found case-insensitive match for ${channel.name}: $matchingKey")
            programs = epgDataCache[matchingKey]
        } else {
            // The fuzzy search prefers a key that contains the name, or is contained in it, with
            // the closest length. Failing that, it takes the key within edit distance 2, with both
            // names longer than 3 characters.
            val fuzzyMatchKey = findBestChannelMatch(normalizedName)
            if (fuzzyMatchKey != null) {
                Log.d("EpgService", "Found fuzzy match for ${channel.name}: $fuzzyMatchKey")
                programs = epgDataCache[fuzzyMatchKey]
            } else {
                Log.d("EpgService", "No EPG match found for channel: ${channel.name}")
            }
        }
    }
    

    if (!programs.isNullOrEmpty()) {
        Log.d("EpgService", "Retrieved ${programs.size} EPG programs for channel: ${channel.name}")
        // The filter keeps programs that end at or after now and start no later than now plus
        // hoursWindow hours. A 24-hour window drops finished shows and shows starting after
        // tomorrow.
        return filterProgramsByTimeWindow(programs, hoursWindow)
    } else {
        Log.d("EpgService", "No EPG data available for channel: ${channel.name}")
    }
    

    return emptyList()
}
