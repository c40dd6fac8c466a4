package com.dm.dmplayer.model

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// EPG Program data class with cached time formatting
data class EpgProgram(
        val id: Int,
        val title: String,
        val description: String? = null,
        val startTimeMs: Long,
        val endTimeMs: Long
) : Serializable {
    // Display times, formatted on first use and then cached
    private var _formattedStartTime: String? = null
    /**
     * Body properties, so the caches are left out of equals, hashCode, toString and copy.
     */
    private var _formattedEndTime: String? = null

    // Format start time for display (cached after first call)
    fun getFormattedStartTime(): String {
        if (_formattedStartTime == null) {
            // A new formatter is made each call because SimpleDateFormat isn't thread-safe; the
            // cached text keeps the locale and time zone in effect at first use.
            val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
            _formattedStartTime = formatter.format(Date(startTimeMs))
        }
        return _formattedStartTime!!
    }

    // Format end time for display (cached after first call)
    fun getFormattedEndTime(): String {
        if (_formattedEndTime == null) {
            val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
            _formattedEndTime = formatter.format(Date(endTimeMs))
        }
        return _formattedEndTime!!
    }

    // Get formatted date (calculated each time)
    fun getFormattedDate(): String {
        val formatter = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
        return formatter.format(Date(startTimeMs))
    }

    // Check if program is currently airing
    val isCurrentlyAiring: Boolean
        get() {
            val currentTime = System.currentTimeMillis()
            // Half-open interval: at exactly endTimeMs the program is no longer airing.
            return currentTime < endTimeMs && currentTime >= startTimeMs
        }

    // Calculate progress percentage
    fun getProgressPercent(): Int {
        val currentTime = System.currentTimeMillis()
        if (currentTime < startTimeMs) return 0
        if (currentTime >= endTimeMs) return 100

        val duration = endTimeMs - startTimeMs
        if (duration <= 0) return 0

        val elapsed = currentTime - startTimeMs
        // E.g. a one-hour program 15 minutes in: 900000 / 3600000 * 100 = 25.
        return ((elapsed.toDouble() / duration) * 100).toInt().coerceIn(0, 100)
    }

    // Get formatted duration, e.g. "1h 30m", "2h" or "45m"
    fun getFormattedDuration(): String {
        // Integer division drops leftover seconds: 90.5 minutes gives 90, shown as "1h 30m".
        val durationMinutes = ((endTimeMs - startTimeMs) / (1000 * 60)).toInt()
        val hours = durationMinutes / 60
        val minutes = durationMinutes % 60

        return if (hours > 0 && minutes > 0) {
            "${hours}h ${minutes}m"
        } else if (hours > 0) {
            "${hours}h"
        } else {
            "${minutes}m"
        }
    }
}
