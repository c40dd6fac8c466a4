package com.dm.dmplayer

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.dm.dmplayer.model.VideoSource
import com.dm.dmplayer.service.VideoSourceManager
import com.dm.dmplayer.util.StringUtils

/**
 * Entry point for playback. Movie and TV content is forwarded to VideasyPlayerActivity; other
 * content plays in PlaybackVideoFragment, and results from SimpleSourceActivity are turned into a
 * player launch.
 */
class PlaybackActivity : FragmentActivity() {
    private val TAG = "PlaybackActivity"
    var movie: Movie? = null
        private set
    
    // Initialize VideoSourceManager
    private val videoSourceManager by lazy { VideoSourceManager(this) }

    // Episode information for TV shows
    private var tvShowId: Long = 0
    private var seasonNumber: Int? = null
    private var episodeNumber: Int? = null
    
    private var playerLaunchTime: Long = 0
    private val MINIMUM_PLAYBACK_TIME = 3000L
    
    // Flags to track source selection state
    private var isReturningFromPlayer = false
    private var isShowingSourceDialog = false
    private var sourceDialogShown = false

    // Store state for recovery
    private var savedInstanceState: Bundle? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so the later fragment transactions can tell a fresh start from a recreation.
        this.savedInstanceState = savedInstanceState

        Log.d(TAG, "PlaybackActivity onCreate")
        
        // Show loading view immediately
        setContentView(R.layout.activity_playback_loading)
        
        // Get movie data from intent
        movie = intent.getSerializableExtra("Movie") as? Movie
        Log.d(TAG, "Content received - Title: ${movie?.title}, MediaType: ${movie?.mediaType}, ID: ${movie?.id}")

        // Ensure proper media type for regular content
        when (movie?.mediaType) {
            "tv", "tv_episode", "live" -> { /* Keep as is */ }
            else -> {
                // Default to movie for any other type
                Log.d(TAG, "Setting media type to 'movie' (was: ${movie?.mediaType})")
                // A missing mediaType also becomes "movie". A null Movie stays null, since copy is
                // never called.
                movie = movie?.copy(mediaType = "movie")
            }
        }

        // Intercept for Videasy.net player (Movies & TV Shows)
        val mediaType = movie?.mediaType
        val isMovieOrTVContent = mediaType == "movie" || mediaType == "tv" || mediaType == "tv_episode"
        
        // After the normalisation above, every type other than "tv", "tv_episode" and "live" is
        // now "movie", so only "live" content or a missing Movie gets past this block.
        if (isMovieOrTVContent) {
            Log.i(TAG, "🚀 Routing to Videasy.net player for ${movie?.mediaType}")
            
            // Parse season and episode for TV shows
            val (season, episode) = if (movie?.mediaType == "tv_episode") {
                // For a title such as "Show S02E05", this yields season 2, episode 5. Without a
                // match, both stay null and no season or episode extras are sent.
                val episodePattern = """S(\d+)E(\d+)""".toRegex()
                val match = episodePattern.find(StringUtils.toNonNullString(movie?.title))
                if (match != null && match.groupValues.size >= 3) {
                    Pair(match.groupValues[1].toInt(), match.groupValues[2].toInt())
                } else {
                    Pair(null, null)
                }
            } else {
                Pair(null, null)
            }
            
            // Launch VideasyPlayerActivity with correct parameters
            val playerIntent = Intent(this, VideasyPlayerActivity::class.java).apply {
                // Sends 0 when no Movie arrived with the intent.
                putExtra("tmdb_id", (if (movie?.mediaType == "tv_episode") movie?.tagline?.toLongOrNull() else null) ?: movie?.id ?: 0L)
                // For TV episodes, pass "tv" as media_type
                putExtra("media_type", if (movie?.mediaType == "tv_episode") "tv" else movie?.mediaType)
                if (season != null && episode != null) {
                    putExtra("season", season)
                    putExtra("episode", episode)
                }
            }
            
            startActivity(playerIntent)
            
            // Close PlaybackActivity
            finish()
            // Skips the rest of onCreate; this activity has already handed off to the player and
            // finished.
            return
        }

        // Parse TV show episode information
        when {
            movie?.mediaType == "tv_episode" -> {
                val episodePattern = """S(\d+)E(\d+)""".toRegex()
                val match = episodePattern.find(StringUtils.toNonNullString(movie?.title))
                if (match != null && match.groupValues.size >= 3) {
                    seasonNumber = match.groupValues[1].toInt()
                    episodeNumber = match.groupValues[2].toInt()
                    // tvShowId is only set when the title matched SxxEyy. A numeric tagline wins;
                    // a non-numeric or absent tagline falls back to the movie id, then 0.
                    tvShowId = movie?.tagline?.let { 
                        try {
                            it.toLong()
                        } catch (e: NumberFormatException) {
                            movie?.id ?: 0L
                        }
                    } ?: movie?.id ?: 0L
                }
            }
        }

        when (movie?.mediaType) {
            "movie", "tv", "tv_episode" -> {
                Log.d(TAG, "Starting source selection for: ${movie?.mediaType}")
                
                // Start the simple source selection
                startSimpleSourceSelection()
            }
            else -> {
                Log.d(TAG, "Using standard playback for: ${movie?.mediaType}")
                // For other types, play directly
                playStandardContent()
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        
        // Check if we're coming back from the player
        if (isReturningFromPlayer) {
            Log.d(TAG, "Returning from player, going back to details screen")
            isReturningFromPlayer = false
            finish() // Go back to details screen
        }
    }
    
    /**
     * The dialog cannot be dismissed without a choice. If showing it throws, source selection
     * starts directly.
     */
    private fun showReturnDialog() {
        try {
            // Build and show dialog directly
            val builder = AlertDialog.Builder(this@PlaybackActivity)
                .setTitle("Playback Finished")
                .setMessage("Would you like to try another source?")
                .setCancelable(false)
                .setPositiveButton("Choose Another Source") { dialog, _ ->
                    dialog.dismiss()
                    startSimpleSourceSelection()
                }
                .setNegativeButton("Exit") { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
            
            // Show dialog
            val dialog = builder.create()
            dialog.show()
        } catch (e: Exception) {
            Log.e(TAG, "Error showing return dialog", e)
            // Fallback to automatic selection
            startSimpleSourceSelection()
        }
    }

    private fun startSimpleSourceSelection() {
        // If this is a TV show episode, use the TV show ID
        val mediaType = if (tvShowId > 0 && seasonNumber != null && episodeNumber != null) "tv" else movie?.mediaType
        val mediaId = if (mediaType == "tv" && tvShowId > 0) tvShowId else movie?.id

        // Launch our simplified source activity
        try {
            val intent = Intent(this, SimpleSourceActivity::class.java).apply {
                putExtra("media_id", mediaId)
                putExtra("media_type", mediaType)
                putExtra("title", movie?.title)
                putExtra("year", movie?.releaseDate?.take(4))
                
                if (mediaType == "tv" && seasonNumber != null && episodeNumber != null) {
                    putExtra("season_number", seasonNumber)
                    putExtra("episode_number", episodeNumber)
                }
            }
            // The request code must match the check in onActivityResult, or the selection
            // result is ignored.
            startActivityForResult(intent, SourceSelectionActivity.REQUEST_CODE_SELECT_SOURCE)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting source selection", e)
            // Fall back to any available source
            val sources = videoSourceManager.getAllSources()
            if (sources.isNotEmpty()) {
                // Try to play with the first source
                playWithSource(sources[0])
            } else {
                // If we can't find any sources, go back
                finish()
            }
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (requestCode == SourceSelectionActivity.REQUEST_CODE_SELECT_SOURCE) { // SimpleSourceActivity result
            if (resultCode == RESULT_OK && data != null) {
                // Extract all possible extras from the result
                val sourceId = data.getStringExtra("selected_source")
                val sourceUrl = data.getStringExtra("source_url")
                val isDirect = data.getBooleanExtra("is_direct", false)
                val quality = data.getStringExtra("quality")
                val sourceTitle = data.getStringExtra("source_title")
                
                // Both id and URL are required; any other outcome, including cancel, closes this
                // activity.
                if (sourceId != null && sourceUrl != null) {
                    // Ids prefixed "SCRAPED_" skip the VideoSourceManager lookup and play straight
                    // from the returned URL.
                    Log.d(TAG, "Source selected: $sourceId")
                    Log.d(TAG, "Received source URL: $sourceUrl")
                    Log.d(TAG, "Is direct: $isDirect, Quality: $quality")
                    
                    // Check if it's a scraped source (starts with SCRAPED_)
                    if (sourceId.startsWith("SCRAPED_")) {
                        // This is a scraped source
                        playScrapedSource(sourceUrl, isDirect, quality, sourceTitle)
                    } else {
                        // This is a regular video source
                        val source = videoSourceManager.getAllSources().find { it.id == sourceId }
                        // A known source returned with an empty URL falls back to playWithSource,
                        // which builds the URL itself.
                        if (source != null) {
                            // Use the URL that was already generated by SimpleSourceActivity
                            if (sourceUrl.isNotEmpty()) {
                                playWithSourceUrl(source, sourceUrl)
                            } else {
                                // Fallback to generate URL if not provided
                                playWithSource(source)
                            }
                        } else {
                            Log.e(TAG, "Could not find source with ID: $sourceId")
                            finish()
                        }
                    }
                } else {
                    Log.e(TAG, "No source ID or URL returned from selection")
                    finish()
                }
            } else {
                // User cancelled or error occurred
                Log.d(TAG, "Source selection canceled or failed")
                finish()
            }
        }
    }
    
    private fun playWithSourceUrl(source: VideoSource, url: String) {
        Log.d(TAG, "Playing with pre-generated URL: $url, sourceType: ${source.sourceType}")
        
        when (source.sourceType) {
            VideoSource.SourceType.EMBEDDED_PLAYER -> {
                // Track time before launching player
                playerLaunchTime = System.currentTimeMillis()
                Log.d(TAG, "Starting embedded player")
                // Set before launching, so the next onResume (when the player returns) finishes
                // this activity instead of leaving the loading screen up.
                isReturningFromPlayer = true
                
                val intent = Intent(this, EmbeddedPlayerActivity::class.java)
                intent.putExtra("source_url", url)
                startActivity(intent)
            }
            VideoSource.SourceType.DIRECT_URL -> {
                // For direct URLs, play in PlaybackVideoFragment
                movie = movie?.copy(videoUrl = url)
                
                // Switch UI for video playback
                setContentView(R.layout.activity_playback_video)
                // When recreated from saved state, the fragment manager restores the fragment, so
                // adding it again here would stack a second copy.
                if (savedInstanceState == null) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.video_fragment, PlaybackVideoFragment())
                        .commit()
                }
            }
            VideoSource.SourceType.EXTERNAL_APP -> {
                // For external, use Intent
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
                // Playback moves to another app, so this screen is closed rather than left behind
                // it.
                finish()
            }
            else -> {}
        }
    }
    
    /**
     * The back key finishes the activity from any layout and consumes the event.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Handle back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        
        return super.onKeyDown(keyCode, event)
    }
    
    private fun playStandardContent() {
        // For standard content, just load the native player
        setContentView(R.layout.activity_playback_video)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.video_fragment, PlaybackVideoFragment())
                .commit()
        }
    }
    
    // Old dialog method, redirects to the simple source selection
    fun showSourceSelectionDialog() {
        // Redirect to simple source selection
        Log.d(TAG, "Old dialog method called, redirecting to SimpleSourceActivity")
        startSimpleSourceSelection()
    }
    
    private fun playWithSource(source: VideoSource) {
        // Same type and id rules as startSimpleSourceSelection. A null id becomes 0 and a null
        // type becomes "" before the URL is generated.
        val mediaType = if (tvShowId > 0 && seasonNumber != null && episodeNumber != null) "tv" else movie?.mediaType
        val mediaId = if (mediaType == "tv" && tvShowId > 0) tvShowId else movie?.id
        
        Log.d(TAG, "Playing with source - ID: ${source.id}, MediaType: $mediaType, MediaID: $mediaId")
        
        // Generate the URL using the selected source
        val url = source.generateUrl(
            mediaId ?: 0L,
            mediaType ?: "",
            seasonNumber,
            episodeNumber
        )
        
        Log.d(TAG, "Generated URL: $url")
        
        when (source.sourceType) {
            VideoSource.SourceType.EMBEDDED_PLAYER -> {
                // Track time before launching player
                playerLaunchTime = System.currentTimeMillis()
                Log.d(TAG, "Starting player at: ${playerLaunchTime}")
                isReturningFromPlayer = true
                
                val intent = Intent(this, EmbeddedPlayerActivity::class.java)
                intent.putExtra("source_url", url)
                startActivity(intent)
            }
            VideoSource.SourceType.DIRECT_URL -> {
                // For direct URLs, play in PlaybackVideoFragment
                movie = movie?.copy(videoUrl = url)
                
                // Switch UI for video playback
                setContentView(R.layout.activity_playback_video)
                if (savedInstanceState == null) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.video_fragment, PlaybackVideoFragment())
                        .commit()
                }
            }
            VideoSource.SourceType.EXTERNAL_APP -> {
                // For external, use Intent
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
                // finish() does not end this method, so the last-used source id below is still
                // saved after handing off to an external app.
                finish()
            }
            else -> {}
        }
        
        // Save the selection as last used source
        videoSourceManager.saveLastUsedSourceId(source.id)
    }
    
    /**
     * Play a scraped source with direct media URL
     */
    private fun playScrapedSource(url: String, isDirect: Boolean, quality: String?, title: String?) {
        Log.d(TAG, "Playing scraped source: $url")
        Log.d(TAG, "Direct: $isDirect, Quality: $quality, Title: $title")
        
        if (isDirect) {
            // This is a direct media URL - play it directly
            playDirectMediaUrl(url, title, quality)
        } else {
            // Non-direct URL - try to resolve it first
            Log.d(TAG, "Non-direct scraped source, attempting resolution: $url")
            resolveAndPlayUrl(url, title, quality)
        }
    }
    
    /**
     * Try to resolve and play a non-direct URL
     */
    private fun resolveAndPlayUrl(url: String, title: String?, quality: String?) {
        // Link resolution is not implemented; fall back to direct playback
        Toast.makeText(this, "Resolving video link...", Toast.LENGTH_SHORT).show()
        
        // No resolution happens; the URL is played exactly as a direct one would be.
        Log.w(TAG, "Link resolution not yet implemented, attempting direct playback")
        
        playDirectMediaUrl(url, title, quality)
    }
    
    /**
     * Play a direct media URL
     */
    private fun playDirectMediaUrl(url: String, title: String?, quality: String?) {
        // The title precedence is the supplied title, then the existing title, then "Direct
        // Media". A null Movie stays null.
        Log.d(TAG, "Playing direct media URL: $url")
        
        // Update movie title if provided
        movie = movie?.copy(
            title = title ?: movie?.title ?: "Direct Media",
            videoUrl = url
        )
        
        // Switch to video player
        setContentView(R.layout.activity_playback_video)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.video_fragment, PlaybackVideoFragment())
                .commit()
        }
        
        // Show quality info if available
        if (!quality.isNullOrEmpty() && quality != "Unknown") {
            // The quality gets a "p" suffix, so "1080" shows "Playing in 1080p quality". Null,
            // empty or "Unknown" shows nothing.
            Toast.makeText(this, "Playing in ${quality}p quality", Toast.LENGTH_SHORT).show()
        }
    }

    // Handle back button press
    override fun onBackPressed() {
        // If we're on the loading/selection screen, exit the activity
        if (findViewById<View>(R.id.loading_progress) != null) {
            // While loading_progress is in the view tree, back leaves the activity instead of
            // taking the default handling.
            Log.d(TAG, "Back pressed while on loading screen, exiting")
            finish()
            return
        }
        
        // For video player screen, handle normal back behavior
        super.onBackPressed()
    }
}
