/*
 * Plays a movie or episode by finding a stream URL through DirectExtractor. onCreate reads the
 * title's ids from the intent and calls loadStream. loadStream fetches title info, then tries each
 * entry of DirectExtractor.SERVERS until one yields a parsable source URL, and passes that URL to
 * startPlayback. Every screen change goes through setState, which shows one of the loading, player
 * and error views and drives the spinner. The retry button reruns loadStream from scratch, and
 * loadStream, the error path and onDestroy each release the shared player.
 */
package com.dm.dmplayer

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.dm.dmplayer.scraper.DirectExtractor
import com.dm.dmplayer.scraper.PlayerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Plays a movie or episode from the Videasy servers: looks the title up, asks each server in turn
 * for a stream and plays the first one found with ExoPlayer.
 */
class VideasyPlayerActivity : FragmentActivity() {

    companion object {
        private const val TAG = "VideasyPlayerActivity"
    }

    private lateinit var playerView: PlayerView
    private lateinit var loadingView: View
    private lateinit var loadingIcon: View
    private lateinit var loadingText: TextView
    private lateinit var serverText: TextView
    private lateinit var errorView: View
    private lateinit var errorText: TextView

    private lateinit var iconSpinner: ObjectAnimator

    private var player: ExoPlayer? = null
    private var loadJob: Job? = null

    /**
     * Stays 0 when the intent has no tmdb_id extra, and the lookup still runs with "0".
     */
    private var tmdbId: Long = 0
    private var mediaType: String = "movie"
    private var season: Int? = null
    private var episode: Int? = null

    /**
     * Code outside the activity can read this, but only setState changes it.
     */
    var playerState: PlayerState = PlayerState.LOADING
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_videasy_player)

        playerView = findViewById(R.id.player_view)
        loadingView = findViewById(R.id.loading_view)
        loadingIcon = findViewById(R.id.loading_icon)
        loadingText = findViewById(R.id.loading_text)
        serverText = findViewById(R.id.server_text)
        errorView = findViewById(R.id.error_view)
        errorText = findViewById(R.id.error_text)
        // The icon makes one full turn per second at constant speed and repeats until setState
        // cancels the animator.
        iconSpinner = ObjectAnimator.ofFloat(loadingIcon, View.ROTATION, 0f, 360f).apply {
            duration = 1000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }

        tmdbId = intent.getLongExtra("tmdb_id", 0L)
        mediaType = intent.getStringExtra("media_type") ?: "movie"
        // These stay null when the extra is absent, and loadStream then sends "1" for each, so a
        // movie request carries season 1, episode 1.
        season = if (intent.hasExtra("season")) intent.getIntExtra("season", 1) else null
        episode = if (intent.hasExtra("episode")) intent.getIntExtra("episode", 1) else null

        Log.d(TAG, "tmdbId=$tmdbId, mediaType=$mediaType, season=$season, episode=$episode")

        // Retry reruns the whole lookup, starting from the title info, not only the server that
        // failed.
        findViewById<View>(R.id.retry_button).setOnClickListener { loadStream() }
        findViewById<View>(R.id.back_button).setOnClickListener { finish() }

        loadStream()
    }

    private fun loadStream() {
        // Cancelling the old job and releasing any player first means a retry never leaves two
        // lookups or two players running.
        loadJob?.cancel()
        releasePlayer()
        setState(PlayerState.LOADING, "Loading title info...")
        serverText.text = ""

        loadJob = lifecycleScope.launch {
            val idText = tmdbId.toString()
            // If info is null, the lookup ends on the error screen and no server is asked.
            val info = withContext(Dispatchers.IO) { DirectExtractor.getTmdbInfo(idText, mediaType) }
            if (info == null) {
                showError("Could not load title information")
                return@launch
            }

            val servers = DirectExtractor.SERVERS
            for ((index, server) in servers.withIndex()) {
                // index starts at 0, so with three servers the second one shows "(2/3)".
                serverText.text = "Server: ${server.name} (${index + 1}/${servers.size})"
                setState(PlayerState.LOADING, "Asking ${server.name}...")

                val answer = withContext(Dispatchers.IO) {
                    DirectExtractor.callSourceApi(
                        server,
                        info,
                        idText,
                        mediaType,
                        (season ?: 1).toString(),
                        (episode ?: 1).toString()
                    )
                } ?: continue

                // DECRYPTING shows the same loading view as LOADING; only the message and
                // playerState differ.
                setState(PlayerState.DECRYPTING, "Reading stream from ${server.name}...")
                val streamUrl = readStreamUrl(answer)
                if (streamUrl == null) {
                    Log.w(TAG, "${server.name} gave no stream")
                    continue
                }

                Log.i(TAG, "Playing ${server.name} stream: $streamUrl")
                startPlayback(streamUrl)
                // The loop stops at the first server that gives a URL, so the remaining servers
                // are never asked.
                return@launch
            }

            // This is reached only when every server returned no answer or no usable URL.
            showError("No server has a stream for this title")
        }
    }

    /**
     * First source url of the answer, or null when it has none.
     */
    private fun readStreamUrl(answer: String): String? {
        // No decoder for the encrypted answer exists here: it is read as a plain {"sources":[{"url":...}]} document.
        return try {
            // For example, {"sources":[{"url":"u"}]} gives "u", while a missing or empty sources
            // array gives null.
            val sources = JSONObject(answer).optJSONArray("sources") ?: return null
            if (sources.length() == 0) return null
            // optString returns "" for a missing url, and takeIf turns that into null; text that
            // isn't JSON lands in the catch below.
            sources.optJSONObject(0)?.optString("url")?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "Answer is not a sources document: ${e.message}")
            null
        }
    }

    private fun startPlayback(url: String) {
        // Each stream gets a fresh ExoPlayer, and loadStream has already released any earlier one.
        val exoPlayer = ExoPlayer.Builder(this).build()
        player = exoPlayer
        playerView.player = exoPlayer
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Playback error: ${error.message}", error)
                // This goes through setState(ERROR), which also releases this player.
                showError("Playback error: ${error.message}")
            }
        })
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true

        // PLAYING is set right after prepare, before any data has loaded; later failures arrive
        // through onPlayerError.
        setState(PlayerState.PLAYING, "")
    }

    private fun showError(message: String) {
        setState(PlayerState.ERROR, message)
    }

    private fun setState(state: PlayerState, message: String) {
        playerState = state
        Log.d(TAG, "State: $state $message")
        when (state) {
            PlayerState.LOADING, PlayerState.DECRYPTING -> {
                loadingView.visibility = View.VISIBLE
                errorView.visibility = View.GONE
                playerView.visibility = View.GONE
                loadingText.text = message
                // The isStarted check stops repeated LOADING and DECRYPTING calls from restarting
                // the rotation.
                if (!iconSpinner.isStarted) iconSpinner.start()
            }
            PlayerState.PLAYING -> {
                iconSpinner.cancel()
                loadingView.visibility = View.GONE
                errorView.visibility = View.GONE
                playerView.visibility = View.VISIBLE
                playerView.requestFocus()
            }
            PlayerState.ERROR -> {
                iconSpinner.cancel()
                releasePlayer()
                loadingView.visibility = View.GONE
                playerView.visibility = View.GONE
                errorView.visibility = View.VISIBLE
                errorText.text = message
                // Moving focus to the retry button means the next select press retries at once.
                findViewById<View>(R.id.retry_button).requestFocus()
            }
        }
    }

    private fun releasePlayer() {
        // Each of the three steps copes with there being no player, so callers may release
        // repeatedly.
        playerView.player = null
        player?.release()
        player = null
    }

    override fun onStop() {
        super.onStop()
        // This pauses without releasing, so the player stays until onDestroy or the next
        // loadStream.
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any lookup still running and the spinner are stopped before the player is released.
        loadJob?.cancel()
        iconSpinner.cancel()
        releasePlayer()
    }
}
