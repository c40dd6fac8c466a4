/*
 * Describes one TV channel: its stream URL, logo, optional clear key and user agent, and an
 * optional EPG schedule. The lookups compare the device clock with each program's start and end
 * milliseconds to find what airs now and what airs next. getCurrentProgramInfo turns the current
 * program into a label. The schedule list is never changed, so each call reads the clock afresh.
 */
package com.dm.dmplayer.model

import android.util.Log
import java.io.Serializable

data class Channel(
    val id: Long,
    val originalId: String = "",
    val name: String,
    val logoUrl: String,
    val streamUrl: String,
    val epgPrograms: List<EpgProgram>? = null,
    val isDrmProtected: Boolean = false,
    val clearKey: String? = null,
    val userAgent: String? = null,
    val isRefreshCard: Boolean = false
) : Serializable {
    private val TAG = "Channel"

    // Helper method to get current program
    fun getCurrentProgram(): EpgProgram? {
        if (epgPrograms.isNullOrEmpty()) return null

        val currentTime = System.currentTimeMillis()
        // The start is inclusive and the end exclusive, so a 10:00–11:00 program is current at
        // 10:00:00 but not at 11:00:00. If slots overlap, the first one in list order wins.
        val currentProgram = epgPrograms.find {
            currentTime >= it.startTimeMs && currentTime < it.endTimeMs
        }

        // Debug logging
        if (currentProgram != null) {
            Log.d(TAG, "Current program for $name: ${currentProgram.title}")
        } else {
            Log.d(
                TAG,
                "No current program for $name (checking ${epgPrograms.size} programs)"
            )
            if (epgPrograms.isNotEmpty()) {
                val firstProgram = epgPrograms.first()
                Log.d(
                    TAG,
                    "First program: ${firstProgram.title}, Start: ${firstProgram.getFormattedStartTime()}, Now: ${
                        formatMillis(
                            currentTime
                        )
                    }"
                )
            }
        }

        return currentProgram
    }

    // Helper method to get next program
    fun getNextProgram(): EpgProgram? {
        if (epgPrograms.isNullOrEmpty()) return null

        val currentTime = System.currentTimeMillis()
        // Picks the earliest start strictly after now, whatever the list order. A program starting
        // in this very millisecond counts as current, not next.
        return epgPrograms
            .filter { it.startTimeMs > currentTime }
            .minByOrNull { it.startTimeMs }
    }

    // Helper method to get program details as string
    fun getCurrentProgramInfo(): String {
        val program = getCurrentProgram()
        return if (program != null) {
            "${program.title} (${program.getFormattedStartTime()} - ${program.getFormattedEndTime()})"
        } else {
            "No program information"
        }
    }

    // Helper to format milliseconds to time
    private fun formatMillis(timeMillis: Long): String {
        // A new formatter is built on each call and shows 24-hour time in the device's default
        // time zone.
        val sdf = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
        return sdf.format(java.util.Date(timeMillis))
    }
}
