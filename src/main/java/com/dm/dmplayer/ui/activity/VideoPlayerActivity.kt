package com.dm.dmplayer.ui.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.dm.dmplayer.R

/**
 * Plays the single URL passed in the "videoUrl" extra, with "videoTitle" as its caption.
 */
class VideoPlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var titleTextView: TextView
    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        // Initialize views
        playerView = findViewById(R.id.player_view)
        titleTextView = findViewById(R.id.video_title)

        // Get video URL and title from intent
        val videoUrl = intent.getStringExtra("videoUrl") ?: ""
        val videoTitle = intent.getStringExtra("videoTitle") ?: "Video"

        // Set the title
        titleTextView.text = videoTitle

        // Setup the video player only when a URL was provided
        if (videoUrl.isNotEmpty()) {
            // With a missing or empty URL no player is created, so player stays null and the
            // lifecycle calls do nothing.
            setupVideoPlayer(videoUrl)
        }
    }

    private fun setupVideoPlayer(videoUrl: String) {
        // Errors thrown while building or preparing replace the title text. Playback failures
        // after prepare are reported later through the player, not here.
        try {
            // Initialize the player
            player = ExoPlayer.Builder(this).build()
            playerView.player = player

            // Create media item from URL
            val mediaItem = MediaItem.fromUri(videoUrl)

            // Set the media item to be played
            player?.setMediaItem(mediaItem)

            // Prepare and start playback
            player?.prepare()
            // prepare loads asynchronously, and play makes playback start once enough is buffered.
            player?.play()

        } catch (e: Exception) {
            // Handle any errors
            titleTextView.text = "Error: ${e.message}"
        }
    }

    /**
     * Playback is not resumed automatically when the activity returns.
     */
    override fun onPause() {
        super.onPause()
        // Pause the player when the activity is paused
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release the player when the activity is destroyed
        player?.release()
    }
}
