/*
 * Plays one Movie from the hosting PlaybackActivity on a Leanback screen through ExoPlayer, or
 * hands YouTube links to another app. onCreate builds the player and its LeanbackPlayerAdapter,
 * builds the media source, attaches an error listener and then the transport-control glue.
 * prepareVideo picks DASH, HLS or progressive loading from the URL's ending and adds a ClearKey
 * session manager when the movie carries a "kid:key" hex pair. A player error whose message
 * reports a 302 sends handleRedirect off to resolve the URL on an IO coroutine, store it in the
 * movie field and call prepareVideo again on the main thread. The lifecycle callbacks pause, stop
 * and release the player.
 */
package com.dm.dmplayer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.PlaybackControlsRow
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.leanback.LeanbackPlayerAdapter
import com.dm.dmplayer.drm.LocalMediaDrmCallback
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaybackVideoFragment : VideoSupportFragment() {
    private val TAG = "PlaybackVideoFragment"
    /**
     * Passed to LeanbackPlayerAdapter as its update period in milliseconds, so the position on the
     * controls refreshes about every 16 ms.
     */
    private val UPDATE_DELAY = 16
    private val WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    private lateinit var exoPlayer: ExoPlayer
    private lateinit var transportControlGlue: PlaybackTransportControlGlue<LeanbackPlayerAdapter>
    private lateinit var playerAdapter: LeanbackPlayerAdapter
    /**
     * Read by prepareVideo, the glue titles and the error listener; handleRedirect replaces it
     * with a copy that carries the resolved URL, so later reads see the new address.
     */
    private var movie: Movie? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "PlaybackVideoFragment onCreate")
        
        // The Movie is the one PlaybackActivity holds. If there is none, the activity is finished.
        movie = (activity as? PlaybackActivity)?.movie

        // The order matters: initializePlayer creates playerAdapter, which
        // initializeTransportControls needs, and setupEventListeners needs exoPlayer to exist. Any
        // exception from the three calls ends the activity with a toast.
        movie?.let {
            Log.d(TAG, "Playing video: ${it.title}, URL: ${it.videoUrl}")
            try {
                initializePlayer()
                setupEventListeners()
                initializeTransportControls()
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing player", e)
                showErrorAndExit("Failed to initialize player: ${e.message}")
            }
        } ?: run {
            Log.e(TAG, "No movie data found!")
            showErrorAndExit("Video data not found")
        }
    }

    /**
     * prepareVideo runs here, before the listener is attached, but prepare() loads asynchronously,
     * so load errors still arrive at the listener added later in the same onCreate call.
     */
    private fun initializePlayer() {
        Log.d(TAG, "Initializing ExoPlayer")
        exoPlayer = ExoPlayer.Builder(requireContext()).build()
        playerAdapter = LeanbackPlayerAdapter(requireContext(), exoPlayer, UPDATE_DELAY)
        // NONE turns repeat off, so playback stops at the end of the item.
        playerAdapter.setRepeatAction(PlaybackControlsRow.RepeatAction.NONE)
        prepareVideo()
    }

    private fun setupEventListeners() {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Player error: ${error.message}", error)
                
                // The error is classified only by the text of its message, so a 302 is detected
                // only if the message contains "Response code: 302" in any letter case.
                when {
                    // Check for HTTP redirect (302)
                    error.message?.contains("Response code: 302", ignoreCase = true) == true -> {
                        Log.d(TAG, "Received HTTP 302 redirect, attempting to handle it")
                        handleRedirect()
                    }
                    // Handle other errors
                    else -> {
                        // The first match wins, in order: cleartext, connection, DRM. Any other
                        // message is shown raw after "Playback error:", and a null message shows
                        // as "null".
                        val errorMessage = when {
                            error.message?.contains("Cleartext HTTP traffic", ignoreCase = true) == true -> {
                                "Cleartext HTTP traffic not permitted. Please check network security settings."
                            }
                            error.message?.contains("Unable to connect", ignoreCase = true) == true -> {
                                "Connection error. Please check your internet connection."
                            }
                            error.message?.contains("DRM error", ignoreCase = true) == true -> {
                                "DRM error: Unable to decrypt content. Please check license."
                            }
                            else -> "Playback error: ${error.message}"
                        }
                        showToast(errorMessage)
                        
                        // Warn when the stream is served over plain HTTP
                        val url = movie?.videoUrl
                        if (url != null && url.startsWith("http://")) {
                            Log.d(TAG, "URL uses HTTP instead of HTTPS: $url")
                            showToast("Stream uses non-secure HTTP connection")
                        }
                    }
                }
            }
        })
    }
    
    private fun handleRedirect() {
        // With no movie nothing is launched. The coroutine uses a new scope, not one tied to the
        // fragment, so it keeps running if the fragment goes away.
        val originalUrl = movie?.videoUrl ?: return
        
        // Follow redirect in background thread using URLConnection
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Manually following redirect for URL: $originalUrl")
                val finalUrl = resolveRedirects(originalUrl)
                
                // An unchanged URL means resolveRedirects saw no usable redirect: the first reply
                // was not 301/302/303, or it had no Location header. Retrying would fail the same
                // way, so the user is told instead.
                if (finalUrl != originalUrl) {
                    Log.d(TAG, "Redirect resolved to: $finalUrl")

                    // Update the movie URL before retrying
                    movie = movie?.copy(videoUrl = finalUrl)
                    
                    // Update UI on main thread
                    withContext(Dispatchers.Main) {
                        showToast("Following redirect to new location...")
                        prepareVideo()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showToast("Could not resolve redirect")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error following redirect", e)
                withContext(Dispatchers.Main) {
                    showToast("Failed to follow redirect: ${e.message}")
                }
            }
        }
    }
    
    /**
     * Makes its own GET requests, one per hop, with redirects turned off so each Location can be
     * read. Example: A answers 302 to B, B answers 301 to C, and C answers 200, so the result is C
     * after two hops. After maxRedirects hops (5 by default) the last Location is returned without
     * being requested.
     */
    private fun resolveRedirects(url: String, maxRedirects: Int = 5): String {
        var currentUrl = url
        var redirectCount = 0
        
        while (redirectCount < maxRedirects) {
            val connection = URL(currentUrl).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // Each attempt gets 5-second connect and read timeouts. A timeout or I/O error leaves
            // this method and is caught in handleRedirect.
            connection.requestMethod = "GET"
            
            // Every exit from this hop, a thrown one too, disconnects it.
            try {
                val responseCode = connection.responseCode
                // Only 301, 302 and 303 count as redirects. Any other status, 307 and 308
                // included, is taken as the final answer for currentUrl.
                when (responseCode) {
                    HttpURLConnection.HTTP_MOVED_PERM, // 301
                    HttpURLConnection.HTTP_MOVED_TEMP, // 302
                    HttpURLConnection.HTTP_SEE_OTHER -> { // 303
                        val newLocation = connection.getHeaderField("Location")
                        if (newLocation.isNullOrEmpty()) {
                            Log.e(TAG, "Redirect with no Location header")
                            break
                        }
                    
                        // Handle relative URLs
                        val newUrl = if (newLocation.startsWith("http")) {
                            newLocation
                        } else {
                            URL(URL(currentUrl), newLocation).toString()
                        }
                    
                        Log.d(TAG, "Following redirect: $currentUrl -> $newUrl")
                        currentUrl = newUrl
                        redirectCount++
                    }
                    else -> {
                        // Not a redirect, we found our final URL
                        break
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
        
        return currentUrl
    }

    /**
     * Called from initializePlayer and again after a redirect is resolved. It replaces the
     * player's media source each time and catches its own exceptions, so a failure here shows a
     * toast rather than ending the activity.
     */
    private fun prepareVideo() {
        val videoUrl = movie?.videoUrl ?: return
        Log.d(TAG, "Preparing video: $videoUrl")

        // YouTube URLs are matched by substring anywhere in the URL. They are not played here; the
        // activity finishes once the intent starts.
        if (isYoutubeUrl(videoUrl)) {
            Log.d(TAG, "YouTube link detected: $videoUrl")
            openYouTubeVideo(videoUrl)
            return
        }

        Log.d(TAG, "DRM enabled: ${movie?.isDrmProtected()}, ClearKey set: ${!movie?.clearKey.isNullOrEmpty()}")

        try {
            // Create HTTP data source factory with proper settings
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setUserAgent("ExoPlayer-DMPLAYER")

            val dataSourceFactory = DefaultDataSource.Factory(
                requireContext(),
                httpDataSourceFactory
            )

            val mediaSource = when {
                // The DRM path is used only when the movie says it is protected and also has a
                // non-empty clearKey. Otherwise, or on any failure inside, the stream loads
                // without a DRM session manager.
                movie?.isDrmProtected() == true && !movie?.clearKey.isNullOrEmpty() -> {
                    val clearKey = movie?.clearKey ?: ""
                    try {
                        // The expected form is "keyIdHex:keyHex". Anything that does not split
                        // into exactly two parts, such as a missing colon or a third field, falls
                        // through to an unencrypted source.
                        val keyParts = clearKey.split(":")
                        if (keyParts.size == 2) {
                            val keyIdHex = keyParts[0].trim()
                            val keyHex = keyParts[1].trim()

                            // Create ClearKey JSON
                            val keyIdBytes = hexStringToByteArray(keyIdHex)
                            val keyBytes = hexStringToByteArray(keyHex)
                            // NO_PADDING drops the trailing '=' signs: a 16-byte value would be 24
                            // Base64 characters with padding and 22 without. NO_WRAP keeps each
                            // value on one line inside the JSON.
                            val keyIdBase64 = Base64.encodeToString(keyIdBytes, Base64.NO_PADDING or Base64.NO_WRAP)
                            val keyBase64 = Base64.encodeToString(keyBytes, Base64.NO_PADDING or Base64.NO_WRAP)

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

                            Log.d(TAG, "Using ClearKey JSON")
                            
                            // Use our custom LocalMediaDrmCallback for local ClearKey
                            val drmCallback = LocalMediaDrmCallback(clearKeyJson.toByteArray(Charsets.UTF_8))
                            
                            // One ClearKey session manager is built with multi-session off and
                            // shared by whichever factory below is picked. Each provider lambda
                            // returns that same instance.
                            val drmSessionManager = DefaultDrmSessionManager.Builder()
                                .setMultiSession(false)
                                .setUuidAndExoMediaDrmProvider(
                                    C.CLEARKEY_UUID,
                                    FrameworkMediaDrm.DEFAULT_PROVIDER
                                )
                                .build(drmCallback)

                            val mediaItem = MediaItem.fromUri(videoUrl)

                            // The format is chosen by the URL's ending. A URL with a query string,
                            // such as .../a.mpd?t=1, matches neither extension and is loaded as
                            // progressive media.
                            when {
                                videoUrl.endsWith(".mpd", ignoreCase = true) -> {
                                    Log.d(TAG, "Creating DASH media source with ClearKey DRM")
                                    DashMediaSource.Factory(dataSourceFactory)
                                        .setDrmSessionManagerProvider { drmSessionManager }
                                        .createMediaSource(mediaItem)
                                }
                                videoUrl.endsWith(".m3u8", ignoreCase = true) -> {
                                    Log.d(TAG, "Creating HLS media source with ClearKey DRM")
                                    HlsMediaSource.Factory(dataSourceFactory)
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
                        } else {
                            createRegularMediaSource(videoUrl, dataSourceFactory)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error setting up DRM: ${e.message}", e)
                        createRegularMediaSource(videoUrl, dataSourceFactory)
                    }
                }
                else -> createRegularMediaSource(videoUrl, dataSourceFactory)
            }

            // setMediaSource replaces any earlier source, which is what lets the redirect retry
            // reuse the same player. prepare() then starts loading.
            exoPlayer.setMediaSource(mediaSource)
            exoPlayer.prepare()
            Log.d(TAG, "ExoPlayer prepared successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error preparing video", e)
            showToast("Error preparing video: ${e.message}")
        }
    }

    private fun isYoutubeUrl(url: String): Boolean {
        val urlLower = url.lowercase()
        return urlLower.contains("youtube.com") || urlLower.contains("youtu.be")
    }

    private fun isDashStream(url: String): Boolean {
        val urlLower = url.lowercase()
        return urlLower.endsWith(".mpd")
    }

    private fun isHlsStream(url: String): Boolean {
        val urlLower = url.lowercase()
        return urlLower.endsWith(".m3u8")
    }

    /**
     * Uses the same extension rules as the DRM branch but attaches no DRM session manager. It
     * serves as the fallback for every DRM setup failure.
     */
    private fun createRegularMediaSource(videoUrl: String, dataSourceFactory: DataSource.Factory): MediaSource {
        val mediaItem = MediaItem.fromUri(videoUrl)
        return when {
            videoUrl.lowercase().endsWith(".mpd") -> {
                Log.d(TAG, "Creating regular DASH media source")
                DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }
            videoUrl.lowercase().endsWith(".m3u8") -> {
                Log.d(TAG, "Creating regular HLS media source")
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }
            else -> {
                Log.d(TAG, "Creating regular progressive media source")
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }
        }
    }

    // Helper to convert hex string to bytes
    private fun hexStringToByteArray(hex: String): ByteArray {
        // An odd-length string gets a leading zero, so "abc" becomes "0abc" and yields the two
        // bytes 0x0a and 0xbc.
        val sanitizedHex = if (hex.length % 2 == 0) hex else "0$hex"
        val len = sanitizedHex.length
        val data = ByteArray(len / 2)
        for (i in 0 until len step 2) {
            // Character.digit returns -1 for a non-hex character and no error is raised, so bad
            // input gives wrong bytes rather than an exception.
            data[i / 2] = ((Character.digit(sanitizedHex[i], 16) shl 4) + Character.digit(sanitizedHex[i + 1], 16)).toByte()
        }
        return data
    }

    private fun openYouTubeVideo(youtubeUrl: String) {
        try {
            // Any app that handles ACTION_VIEW for the URL may open it. If none does,
            // startActivity throws, the catch shows a toast and this screen stays open.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl))
            startActivity(intent)
            activity?.finish()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open YouTube video", e)
            showToast("Failed to open YouTube video: ${e.message}")
        }
    }

    private fun createBasicDrmSessionManager(licenseUrl: String): DrmSessionManager {
        val httpMediaDrmCallback = HttpMediaDrmCallback(
            licenseUrl,
            DefaultHttpDataSource.Factory()
        )
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(
                C.CLEARKEY_UUID,
                FrameworkMediaDrm.DEFAULT_PROVIDER
            )
            .build(httpMediaDrmCallback)
    }

    private fun initializeTransportControls() {
        Log.d(TAG, "Initializing transport controls")
        val glueHost = VideoSupportFragmentGlueHost(this)
        // Binding the glue to VideoSupportFragmentGlueHost is what puts the controls on this
        // fragment. Title and subtitle come from the movie as it was when onCreate ran.
        transportControlGlue = PlaybackTransportControlGlue(requireActivity(), playerAdapter).apply {
            host = glueHost
            title = movie?.title
            subtitle = movie?.description
            // playWhenPrepared starts playback once the adapter reports the player prepared, so no
            // explicit play() call is needed after prepare().
            playWhenPrepared()
        }
    }

    /**
     * Posting through runOnUiThread lets the IO coroutine and the player listener call this
     * directly. With no activity attached the toast is silently dropped.
     */
    private fun showToast(message: String) {
        activity?.runOnUiThread {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The toast is posted before finish, so it can still be shown after the activity starts
     * closing.
     */
    private fun showErrorAndExit(message: String) {
        showToast(message)
        activity?.runOnUiThread {
            activity?.finish()
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause - pausing playback")
        // The isInitialized checks keep these callbacks from throwing when onCreate failed before
        // the player was built or found no movie.
        if (::exoPlayer.isInitialized) {
            exoPlayer.pause()
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop - stopping playback")
        if (::exoPlayer.isInitialized) {
            // stop() keeps the media source but releases loading resources. Coming back after
            // onStop runs no prepare() again, since onCreate is not called a second time.
            exoPlayer.stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy - releasing player")
        if (::exoPlayer.isInitialized) {
            // After release() the player can't be used again. A redirect coroutine that is still
            // running and reaches prepareVideo after this point hits the catch there.
            exoPlayer.release()
        }
    }
}
