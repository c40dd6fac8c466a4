/*
 * Plays one video, named by the launching intent's URL and title extras, in a media3 ExoPlayer
 * with remote-key and tap control for a TV-style device. buildMediaSource picks HLS, DASH or
 * progressive from the URL's suffix and adds a ClearKey DRM session when a serialized Movie extra
 * supplies a "keyId:key" hex pair. The player is built in onStart or onResume and released in
 * onStop or onPause, depending on the API level. releasePlayer saves position, window and play
 * state, and initializePlayer restores them. A decoder or audio-track init failure gets one
 * delayed rebuild. A Timer hides the controller a fixed delay after each show.
 */
package com.dm.dmplayer

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.dm.dmplayer.drm.LocalMediaDrmCallback
import com.dm.dmplayer.extensions.isControllerVisible
import java.util.Timer
import java.util.TimerTask

@UnstableApi
class VideoPlayerActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "VideoPlayerActivity"
        /**
         * Intent extra keys the launcher must use. A missing URL ends in the "Invalid media URL"
         * error, and a missing title leaves the title view empty.
         */
        const val VIDEO_URL = "video_url"
        const val VIDEO_TITLE = "video_title"
    }

    /**
     * Null before the first build and after every releasePlayer. initializePlayer only builds a
     * player while this is null.
     */
    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private lateinit var titleTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    
    private var videoUrl: String? = null
    private var videoTitle: String? = null
    /**
     * These three are written by releasePlayer and read by initializePlayer, so a rebuilt player
     * resumes at the same window, position and play/pause state. The defaults start the first
     * player at the beginning, playing.
     */
    private var playbackPosition = 0L
    private var currentWindow = 0
    private var playWhenReady = true
    
    /**
     * Carries the delayed rebuild after a decoder error. onStop removes everything posted to it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // The alternative renderer is tried once; a second decoder failure shows the error
    private var rendererSwapped = false
    
    // Controls visibility state
    private var isFullscreen = true
    /**
     * Milliseconds the controller stays up after any show that schedules a hide.
     */
    private var controlsAutoHideDelayMs = 3000
    /**
     * A single timer thread for the whole activity. Its tasks run off the main thread, and
     * onDestroy cancels it for good.
     */
    private val hideControlsTimer = Timer()
    /**
     * The one pending hide, replaced each time a hide is scheduled.
     */
    private var hideControlsTask: TimerTask? = null
    
    // FireStick-specific handling for decoder issues
    private val playerListener = object : Player.Listener {
        // The spinner is shown only while buffering and hidden in idle and ready. Ready and ended
        // both bring the controller up for the auto-hide delay.
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> {
                    progressBar.visibility = View.GONE
                }
                Player.STATE_BUFFERING -> {
                    progressBar.visibility = View.VISIBLE
                }
                Player.STATE_READY -> {
                    progressBar.visibility = View.GONE
                    // Auto-hide controls after a period of inactivity
                    showControlsTemporarily()
                    
                    // Make sure the video surface is visible
                    playerView.videoSurfaceView?.let { surfaceView ->
                        surfaceView.visibility = View.VISIBLE
                    }
                }
                Player.STATE_ENDED -> {
                    // Show controls at the end
                    showControlsTemporarily()
                }
            }
        }
        
        // Gives a decoder or audio-track init failure one retry. The flag is set before retrying
        // and never cleared, so a second such failure, or any other error, goes straight to
        // showError. The retry releases the player, which saves its position, then rebuilds it 500
        // ms later on the main handler.
        override fun onPlayerError(error: PlaybackException) {
            val errorMessage = "Playback error: ${error.message}"
            Log.e(TAG, errorMessage, error)
            
            // FireStick-specific handling for decoder errors
            try {
                // Check if this is a decoder or audio track initialization error
                if (!rendererSwapped && (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED)) {
                    
                    Log.d(TAG, "Trying alternative renderer for FireStick compatibility")
                    rendererSwapped = true
                    
                    swapToOppositeRenderer(playerView)
                    
                    // Release and recreate the player
                    releasePlayer()
                    // If onStop runs within these 500 ms, the rebuild is dropped and the next
                    // onStart or onResume builds the player instead.
                    mainHandler.postDelayed({ initializePlayer() }, 500)
                } else {
                    showError(errorMessage)
                }
            } catch (e: Exception) {
                // Any exception during the retry falls back to showing the original playback
                // error.
                Log.e(TAG, "Error handling playback exception", e)
                showError(errorMessage)
            }
        }
    }
    
    /**
     * Only reads the extras and wires views and input. The player itself is built later, in
     * onStart or onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        
        videoUrl = intent.getStringExtra(VIDEO_URL)
        videoTitle = intent.getStringExtra(VIDEO_TITLE)
        
        playerView = findViewById(R.id.player_view)
        progressBar = findViewById(R.id.progress_bar)
        titleTextView = findViewById(R.id.video_title)
        errorTextView = findViewById(R.id.error_message)
        
        titleTextView.text = videoTitle
        
        // The controller (play/pause, seek) is visible by default
        playerView.useController = true
        playerView.controllerAutoShow = true
        // The remote's keys go to the listener below, not to the controller's buttons
        playerView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        // Tap anywhere to toggle the controller
        playerView.setOnClickListener {
            toggleControlsVisibility()
        }
        
        // Handle remote control keys
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        togglePlayPause()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        rewind()
                        showControlsTemporarily()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        fastForward()
                        showControlsTemporarily()
                        true
                    }
                    // Back first closes a visible controller. Only a press with the controller
                    // hidden finishes the activity.
                    KeyEvent.KEYCODE_BACK -> {
                        if (playerView.isControllerVisible) {
                            playerView.hideController()
                            true
                        } else {
                            finish()
                            true
                        }
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }
    
    /**
     * Does nothing while a player exists, so repeated calls from the lifecycle methods and the
     * error retry never build a second one.
     */
    private fun initializePlayer() {
        if (player == null) {
            // Create the player
            player = ExoPlayer.Builder(this)
                .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                .build()
                .also { exoPlayer ->
                playerView.player = exoPlayer
                    
                    // Configure PlayerView for fullscreen
                    playerView.useArtwork = false
                    // Keeps the last frame or artwork on screen while the player is released and
                    // replaced, as in the error retry.
                    playerView.setKeepContentOnPlayerReset(true)
                    
                // A null URL gives a null source. The player then stays assigned but unprepared,
                // and only the error is shown.
                val mediaSource = buildMediaSource(videoUrl)
                if (mediaSource != null) {
                    exoPlayer.setMediaSource(mediaSource)
                    exoPlayer.playWhenReady = playWhenReady
                    // Seeking before prepare applies the saved state: a first player starts at
                    // window 0, position 0, and a rebuilt one resumes where releasePlayer left
                    // off.
                    exoPlayer.seekTo(currentWindow, playbackPosition)
                    exoPlayer.addListener(playerListener)
                    exoPlayer.prepare()
                } else {
                    showError("Invalid media URL")
                }
            }
        }
    }
    
    /**
     * Called from onPlayerError while the failing player is still attached to playerView, before
     * releasePlayer runs.
     */
    private fun swapToOppositeRenderer(playerView: PlayerView) {
        val useSurfaceView = !playerView.useArtwork
        playerView.useArtwork = !useSurfaceView
        
        // Re-initialize the player and restore the position
        playerView.player?.let {
            val position = it.currentPosition
            initializePlayer()
            it.seekTo(position)
        }
    }
    
    /**
     * Chooses the source by URL suffix, ignoring case: .m3u8 gives HLS, .mpd gives DASH, anything
     * else progressive. All of them share one HTTP factory that follows http/https redirects and
     * allows 15 s each to connect and read. A DRM-protected Movie with a key gets the same choice
     * with a ClearKey session manager. A key that does not split into exactly two parts, or any
     * exception while building the DRM source, falls through to the unprotected source.
     */
    private fun buildMediaSource(uri: String?): MediaSource? {
        if (uri == null) return null

        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(Util.getUserAgent(this, getString(R.string.app_name)))
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000)

        // Get DRM info from Movie object if available
        val movie = intent.getSerializableExtra("Movie") as? Movie
        // A missing extra, or one that is not a Movie, makes both values null, which skips DRM.
        val isDrmProtected = movie?.isDrmProtected() == true
        val clearKey = movie?.clearKey
        
        // Set up ClearKey DRM when the movie provides a key
        if (isDrmProtected && !clearKey.isNullOrEmpty()) {
            try {
                // Parse keyId:key format - format should be "keyId:key" where both are hex strings
                val parts = clearKey.split(":")
                // Exactly one colon is required. The halves are trimmed, so spaces around the
                // colon are accepted.
                if (parts.size == 2) {
                    val keyId = parts[0].trim()
                    val key = parts[1].trim()
                    
                    // Convert hex strings to byte arrays
                    val keyIdBytes = hexStringToByteArray(keyId)
                    val keyBytes = hexStringToByteArray(key)
                    
                    // Base64 encode the key ID and key
                    val keyIdBase64 = Base64.encodeToString(keyIdBytes, Base64.NO_WRAP or Base64.NO_PADDING)
                    val keyBase64 = Base64.encodeToString(keyBytes, Base64.NO_WRAP or Base64.NO_PADDING)
                    
                    // Create ClearKey JSON with the Base64 encoded key and key ID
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
                    
                    // Create local DRM callback with the JSON data as byte array
                    val drmCallback = LocalMediaDrmCallback(clearKeyJson.toByteArray())
                    
                    // Build Drm session manager using the local callback
                    val drmSessionManager = DefaultDrmSessionManager.Builder()
                        .setMultiSession(false)
                        .setUuidAndExoMediaDrmProvider(
                            C.CLEARKEY_UUID,
                            FrameworkMediaDrm.DEFAULT_PROVIDER
                        )
                        .build(drmCallback)
                    
                    val mediaItem = MediaItem.Builder().setUri(uri).build()
                    
                    // Determine content type based on the URL extension
                    return when {
                        uri.endsWith(".m3u8", true) -> {
                            Log.d(TAG, "Creating HLS media source with ClearKey DRM")
                            // Chunkless preparation lets HLS prepare from the playlists alone when
                            // they declare enough format information.
                            HlsMediaSource.Factory(dataSourceFactory)
                                .setDrmSessionManagerProvider { drmSessionManager }
                                .setAllowChunklessPreparation(true)
                                .createMediaSource(mediaItem)
                        }
                        uri.endsWith(".mpd", true) -> {
                            Log.d(TAG, "Creating DASH media source with ClearKey DRM")
                            DashMediaSource.Factory(dataSourceFactory)
                                .setDrmSessionManagerProvider { drmSessionManager }
                                .createMediaSource(mediaItem)
                        }
                        else -> {
                            Log.d(TAG, "Creating progressive media source with ClearKey DRM")
                            ProgressiveMediaSource.Factory(dataSourceFactory)
                                .setDrmSessionManagerProvider { drmSessionManager }
                                .createMediaSource(mediaItem)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error setting up DRM: ${e.message}", e)
            }
        }
        
        // Regular media source, also used if DRM setup failed
        return when {
            uri.endsWith(".m3u8", true) -> {
                HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(MediaItem.fromUri(uri))
            }
            uri.endsWith(".mpd", true) -> {
                DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri))
            }
            else -> {
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri))
            }
        }
    }

    // Check if URL is a DASH stream
    private fun isDashStream(url: String): Boolean {
        return url.lowercase().endsWith(".mpd")
    }

    // Check if URL is an HLS stream
    private fun isHlsStream(url: String): Boolean {
        return url.lowercase().endsWith(".m3u8")
    }
    /**
     * Turns each pair of hex digits into one byte, high digit first. For example, "0aff" gives
     * 0x0A and 0xFF, stored as -1. An odd-length string reads past its end and throws, and
     * buildMediaSource catches that.
     */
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
    /**
     * Snapshots position, window and play-when-ready before releasing, so the next
     * initializePlayer resumes there. The listener is removed first so the released player reports
     * nothing more. With no player, only the null assignment happens.
     */
    private fun releasePlayer() {
        player?.let {
            playbackPosition = it.currentPosition
            currentWindow = it.currentWindowIndex
            playWhenReady = it.playWhenReady
            it.removeListener(playerListener)
            it.release()
        }
        player = null
    }
    
    // Media control functions
    private fun togglePlayPause() {
        // Pausing brings the controller up for the usual delay. Resuming only schedules a hide of
        // whatever is already showing.
        player?.let {
            if (it.isPlaying) {
                it.pause()
                showControlsTemporarily()
            } else {
                it.play()
                scheduleControlsHide()
            }
        }
    }
    
    private fun rewind() {
        player?.let {
            // Clamped at zero: from 4000 ms, 4000 - 10000 = -6000 becomes 0.
            val newPosition = maxOf(0, it.currentPosition - 10000) // Rewind 10 seconds
            it.seekTo(newPosition)
        }
    }
    
    private fun fastForward() {
        player?.let {
            val newPosition = it.currentPosition + 30000 // Forward 30 seconds
            val duration = it.duration
            // Clamped to the duration only when it is known. At 100000 of 120000 ms, the target
            // 130000 becomes 120000. An unknown duration (C.TIME_UNSET, a negative value) leaves
            // the target as it is.
            it.seekTo(newPosition.coerceAtMost(if (duration > 0L) duration else newPosition))
        }
    }
    
    /**
     * Showing by tap restarts the auto-hide delay. Hiding by tap leaves any pending hide in place.
     */
    private fun toggleControlsVisibility() {
        if (playerView.isControllerVisible) {
            playerView.hideController()
        } else {
            playerView.showController()
            scheduleControlsHide()
        }
    }
    
    private fun showControlsTemporarily() {
        playerView.showController()
        scheduleControlsHide()
    }
    
    /**
     * Cancels the previous task first, because a TimerTask cannot be scheduled twice and only the
     * latest hide should fire. Each new show therefore restarts the full 3000 ms delay.
     */
    private fun scheduleControlsHide() {
        cancelHideControlsTask()
        
        hideControlsTask = object : TimerTask() {
            // Runs on the timer's thread, so the view call is posted to the UI thread.
            override fun run() {
                runOnUiThread {
                    playerView.hideController()
                }
            }
        }
        
        hideControlsTimer.schedule(hideControlsTask, controlsAutoHideDelayMs.toLong())
    }
    
    private fun cancelHideControlsTask() {
        hideControlsTask?.cancel()
        hideControlsTask = null
    }
    
    /**
     * Shows the message both as a long toast and in the error view, and hides the spinner.
     */
    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        errorTextView.text = message
        errorTextView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }
    
    override fun onStart() {
        super.onStart()
        // From API 24 (N), the player lives from onStart to onStop, since a paused activity can
        // still be visible in multi-window. Below that, it lives from onResume to onPause.
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            initializePlayer()
        }
    }
    
    override fun onResume() {
        super.onResume()
        // On API 24 and up, this matters only when no player exists here, since initializePlayer
        // ignores the call otherwise.
        if (Util.SDK_INT < Build.VERSION_CODES.N || player == null) {
            initializePlayer()
        }
        // Focus lets the key listener on playerView receive remote keys.
        playerView.requestFocus()
    }
    
    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }
    
    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            releasePlayer()
        }
        // Drops any pending hide so it cannot fire while the activity is stopped, and any pending
        // rebuild after a decoder error; onStart builds the player again.
        cancelHideControlsTask()
        mainHandler.removeCallbacksAndMessages(null)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Ends the timer thread. onStop has already cancelled any pending hide.
        hideControlsTimer.cancel()
    }
}
