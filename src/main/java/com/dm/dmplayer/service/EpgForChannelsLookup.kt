/*
 * Builds a channel-id-to-programs map for a batch of channels using the cached EPG data. For each
 * channel, the custom mapping is tried first, then three literal key variants, then fuzzy
 * matching.
 */
package com.dm.dmplayer.service

import android.util.Log
import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.model.EpgProgram
import java.util.Locale

suspend fun EpgService.lookupEpgForChannels(
    channels: List<Channel>, 
    hoursWindow: Int
): Map<Long, List<EpgProgram>> {
    // Channels with no match are left out of the map, not stored as empty. A repeated channel id
    // keeps the last channel's result.
    val result = mutableMapOf<Long, List<EpgProgram>>()
    
    for (channel in channels) {
        val channelName = channel.name
        

        val customMappedEpgName = mappingManager.getEpgNameForChannel(channelName)
        if (customMappedEpgName != null) {
            Log.d("EpgService", "Found custom mapping for $channelName -> $customMappedEpgName")
            

            val customMappedPrograms = epgDataCache[customMappedEpgName]
            if (customMappedPrograms != null && customMappedPrograms.isNotEmpty()) {


                // A mapped entry is stored even when the window filter leaves no programs. The
                // continue then skips name matching for that channel.
                val filteredPrograms = filterProgramsByTimeWindow(customMappedPrograms, hoursWindow)
                result[channel.id] = filteredPrograms
                Log.d("EpgService", "Using custom mapping: Associated ${filteredPrograms.size} EPG programs with channel '$channelName' via '$customMappedEpgName'")
                continue // Skip the rest of the matching logic for this channel
            }
        }
        

        // These are three lookup keys: normalized, upper-cased in a fixed locale, and trimmed raw
        // name.
        val normalizedName = getNormalizedChannelName(channel.name)
        val fixedCaseName = channel.name.uppercase(Locale.US)
        val cleanedName = channel.name.trim()
        

        // The fallbacks test only for null, so an empty cached list ends the chain. Unlike the
        // single-channel lookup, that empty list is then stored.
        var programs = epgDataCache[normalizedName]
        

        if (programs == null) {
            programs = epgDataCache[fixedCaseName]
        }
        

        if (programs == null) {
            programs = epgDataCache[cleanedName]
        }
        

        if (programs == null) {
            // The fuzzy search here receives the raw channel name, not the normalized one.
            val matchedName = findBestChannelMatch(channel.name)
            if (matchedName != null) {
                programs = epgDataCache[matchedName]
                if (programs != null) {
                    Log.d("EpgService", "Found EPG data for '${channel.name}' using fuzzy match '$matchedName' (${programs.size} programs)")
                }
            }
        }
        

        if (programs != null) {

            val filteredPrograms = filterProgramsByTimeWindow(programs, hoursWindow)
            result[channel.id] = filteredPrograms
            Log.d("EpgService", "Associated ${filteredPrograms.size} EPG programs with channel '${channel.name}' (ID: ${channel.id})")
        } else {
            Log.d("EpgService", "No EPG data found for channel '${channel.name}' (ID: ${channel.id})")
        }
    }
    
    Log.d("EpgService", "Found EPG data for ${result.size} channels out of ${channels.size} total")
    return result
}
