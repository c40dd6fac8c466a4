package com.dm.dmplayer.util

import android.util.Base64
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.dm.dmplayer.drm.LocalMediaDrmCallback

/**
 * Builds a DASH (.mpd), HLS (.m3u8) or progressive source for a URL, with ClearKey DRM from a
 * "kidHex:keyHex" key when the stream is protected; the same work as VideoPlayerActivity.buildMediaSource.
 */
object MediaSourceFactory {
    private const val TAG = "MediaSourceFactory"

    fun create(
        uri: String,
        dataSourceFactory: DefaultHttpDataSource.Factory,
        isDrmProtected: Boolean,
        drmKeys: String?,
        userAgent: String?
    ): MediaSource? {
        // The channel's own user agent, when it has one, replaces the factory default
        if (!userAgent.isNullOrEmpty()) {
            dataSourceFactory.setUserAgent(userAgent)
        }

        // The extension is read from the path, so a query string after it does not hide it
        val path = uri.substringBefore('?')

        // ClearKey DRM when the channel provides a key; a failed DRM setup plays the regular source
        val drmSessionManager = if (isDrmProtected && !drmKeys.isNullOrEmpty()) clearKeySessionManager(drmKeys) else null

        val (kind, factory) = when {
            path.endsWith(".m3u8", true) -> "HLS" to HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true)
            path.endsWith(".mpd", true) -> "DASH" to DashMediaSource.Factory(dataSourceFactory)
            else -> "progressive" to ProgressiveMediaSource.Factory(dataSourceFactory)
        }
        Log.d(TAG, "Creating $kind media source" + if (drmSessionManager != null) " with ClearKey DRM" else "")
        drmSessionManager?.let { manager -> factory.setDrmSessionManagerProvider { manager } }
        return factory.createMediaSource(MediaItem.fromUri(uri))
    }

    /** A session manager answering key requests locally from a "kidHex:keyHex" key; null when the key is unusable. */
    private fun clearKeySessionManager(drmKeys: String): DrmSessionManager? {
        try {
            // Needs exactly one colon. Any other count skips DRM.
            val parts = drmKeys.split(":")
            if (parts.size != 2) {
                Log.w(TAG, "ClearKey is not in kidHex:keyHex form, playing without DRM")
                return null
            }
            val keyIdBytes = hexStringToByteArray(parts[0].trim())
            val keyBytes = hexStringToByteArray(parts[1].trim())

            // JSON Web Key values are base64url without padding
            val flags = Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE
            val keyIdBase64 = Base64.encodeToString(keyIdBytes, flags)
            val keyBase64 = Base64.encodeToString(keyBytes, flags)

            val clearKeyJson = """
                {
                    "keys":[
                        {
                            "kty":"oct",
                            "k":"$keyBase64",
                            "kid":"$keyIdBase64"
                        }
                    ],
                    "type":"temporary"
                }
            """.trimIndent()

            Log.d(TAG, "Using ClearKey DRM")

            // Key requests are answered locally with the JSON above
            return DefaultDrmSessionManager.Builder()
                .setMultiSession(false)
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(clearKeyJson.toByteArray()))
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up DRM: ${e.message}", e)
            return null
        }
    }

    // "0a1b" -> [0x0a, 0x1b]; an odd-length string fails with an index error, caught by the caller
    private fun hexStringToByteArray(hex: String): ByteArray {
        val len = hex.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(hex[i], 16) shl 4) +
                    Character.digit(hex[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }
}
