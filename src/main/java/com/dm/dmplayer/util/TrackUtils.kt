package com.dm.dmplayer.util

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import java.util.Locale

/**
 * Lists the player's video, audio and text tracks for the track panel and applies a choice.
 * A track id is "groupIndex:trackIndex" in the Tracks it was read from; the set functions resolve
 * ids against the Tracks most recently read here.
 */
object TrackUtils {
    private const val TAG = "TrackUtils"
    private const val AUTO = "auto"

    @Volatile
    private var lastTracks: Tracks = Tracks.EMPTY

    // Entries are (id, (name, description)), e.g. ("0:2", ("720p", "1280x720, 2.5 Mbps"))
    fun getVideoTrackInfo(tracks: Tracks): List<Pair<String, Pair<String, String>>> {
        return supportedTracks(tracks, C.TRACK_TYPE_VIDEO).map { (id, format) ->
            val name = when {
                format.height != Format.NO_VALUE -> "${format.height}p"
                !format.label.isNullOrEmpty() -> format.label!!
                else -> "Video $id"
            }
            val details = mutableListOf<String>()
            if (format.width != Format.NO_VALUE && format.height != Format.NO_VALUE) {
                details.add("${format.width}x${format.height}")
            }
            if (format.bitrate != Format.NO_VALUE) {
                details.add(String.format(Locale.US, "%.1f Mbps", format.bitrate / 1_000_000.0))
            }
            id to (name to details.joinToString(", "))
        }
    }

    // Entries are (id, (name, description)), e.g. ("1:0", ("English", "2 channels, audio/mp4a-latm"))
    fun getAudioTrackInfo(tracks: Tracks): List<Pair<String, Pair<String, String>>> {
        return supportedTracks(tracks, C.TRACK_TYPE_AUDIO).map { (id, format) ->
            val name = trackName(format, "Audio $id")
            val details = mutableListOf<String>()
            if (format.channelCount != Format.NO_VALUE) {
                details.add("${format.channelCount} channels")
            }
            format.sampleMimeType?.let { details.add(it) }
            id to (name to details.joinToString(", "))
        }
    }

    // Entries are (id, title)
    fun getSubtitleTrackInfo(tracks: Tracks): List<Pair<String, String>> {
        return supportedTracks(tracks, C.TRACK_TYPE_TEXT).map { (id, format) ->
            id to trackName(format, "Subtitle $id")
        }
    }

    /**
     * A single selected track out of several means a fixed choice; the adaptive selection selects
     * several at once (or the only one there is), which reads as "auto".
     */
    fun getSelectedVideoTrackId(tracks: Tracks): String? {
        lastTracks = tracks
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_VIDEO && group.isSelected) {
                val selected = (0 until group.length).filter { group.isTrackSelected(it) }
                return if (selected.size == 1 && group.length > 1) "$groupIndex:${selected[0]}" else AUTO
            }
        }
        return AUTO
    }

    fun getSelectedAudioTrackId(tracks: Tracks): String? = selectedTrackId(tracks, C.TRACK_TYPE_AUDIO)

    fun getSelectedSubtitleTrackId(tracks: Tracks): String? = selectedTrackId(tracks, C.TRACK_TYPE_TEXT)

    // Pins the video to the chosen track; clearing video overrides returns to automatic selection
    fun setVideoTrackSelection(parameters: TrackSelectionParameters, trackId: String): TrackSelectionParameters {
        return setOverride(parameters, trackId, C.TRACK_TYPE_VIDEO)
    }

    fun setAudioTrackSelection(parameters: TrackSelectionParameters, trackId: String): TrackSelectionParameters {
        return setOverride(parameters, trackId, C.TRACK_TYPE_AUDIO)
    }

    /**
     * Text is chosen by the track's language (undetermined text allowed), so clearing the preferred
     * language and undetermined text turns subtitles off again.
     */
    fun setSubtitleTrackSelection(parameters: TrackSelectionParameters, trackId: String): TrackSelectionParameters {
        val (group, trackIndex) = resolve(trackId, C.TRACK_TYPE_TEXT) ?: return parameters
        val language = group.getTrackFormat(trackIndex).language
        Log.d(TAG, "Selecting subtitles $trackId (language: $language)")
        return parameters.buildUpon()
            .setPreferredTextLanguage(language)
            .setSelectUndeterminedTextLanguage(true)
            .build()
    }

    private fun setOverride(parameters: TrackSelectionParameters, trackId: String, trackType: Int): TrackSelectionParameters {
        val (group, trackIndex) = resolve(trackId, trackType) ?: return parameters
        Log.d(TAG, "Selecting track $trackId of type $trackType")
        return parameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
    }

    // An id that is malformed, out of range or of another type gives null
    private fun resolve(trackId: String, trackType: Int): Pair<Tracks.Group, Int>? {
        val groupIndex = trackId.substringBefore(':').toIntOrNull()
        val trackIndex = trackId.substringAfter(':', "").toIntOrNull()
        val groups = lastTracks.groups
        if (groupIndex == null || trackIndex == null || groupIndex !in groups.indices) {
            Log.w(TAG, "Unknown track id: $trackId")
            return null
        }
        val group = groups[groupIndex]
        if (group.type != trackType || trackIndex !in 0 until group.length) {
            Log.w(TAG, "Track id $trackId does not match a track of type $trackType")
            return null
        }
        return group to trackIndex
    }

    private fun selectedTrackId(tracks: Tracks, trackType: Int): String? {
        lastTracks = tracks
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == trackType) {
                for (trackIndex in 0 until group.length) {
                    if (group.isTrackSelected(trackIndex)) return "$groupIndex:$trackIndex"
                }
            }
        }
        return null
    }

    // Supported tracks of one type as (id, format), in group then track order
    private fun supportedTracks(tracks: Tracks, trackType: Int): List<Pair<String, Format>> {
        lastTracks = tracks
        val result = mutableListOf<Pair<String, Format>>()
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == trackType) {
                for (trackIndex in 0 until group.length) {
                    if (group.isTrackSupported(trackIndex)) {
                        result.add("$groupIndex:$trackIndex" to group.getTrackFormat(trackIndex))
                    }
                }
            }
        }
        return result
    }

    // The track's label, else its language's display name, else the fallback
    private fun trackName(format: Format, fallback: String): String {
        return when {
            !format.label.isNullOrEmpty() -> format.label!!
            !format.language.isNullOrEmpty() && format.language != C.LANGUAGE_UNDETERMINED ->
                Locale.forLanguageTag(format.language!!).displayName
            else -> fallback
        }
    }
}
