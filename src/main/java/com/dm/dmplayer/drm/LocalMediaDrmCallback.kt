package com.dm.dmplayer.drm

import android.util.Log
import androidx.media3.exoplayer.drm.MediaDrmCallback

/**
 * Serves key requests from bytes held in memory, with no network call; the supplied bytes are
 * returned as the key response unchanged.
 */
class LocalMediaDrmCallback(private val keyResponse: ByteArray) : MediaDrmCallback {
    override fun executeProvisionRequest(uuid: java.util.UUID, request: androidx.media3.exoplayer.drm.ExoMediaDrm.ProvisionRequest): ByteArray {
        // Any provisioning attempt fails here, so this only works where the DRM scheme needs none.
        Log.d(TAG, "executeProvisionRequest: $uuid")
        // Provisioning is not supported for the local ClearKey setup
        throw UnsupportedOperationException("Provisioning not supported for local ClearKey")
    }

    override fun executeKeyRequest(
        uuid: java.util.UUID,
        request: androidx.media3.exoplayer.drm.ExoMediaDrm.KeyRequest
    ): ByteArray {
        Log.d(TAG, "executeKeyRequest: $uuid")
        // Answer every key request with the key set given at construction
        return keyResponse
    }

    companion object {
        private const val TAG = "LocalMediaDrmCallback"
    }
}
