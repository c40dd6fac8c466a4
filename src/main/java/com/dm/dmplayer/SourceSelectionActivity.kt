/*
 * Lets the user pick a video source for one movie or TV item and returns the chosen source id to
 * the caller through setResult. onCreate reads the media id, the type and the optional season and
 * episode from the intent, then loadSources filters the manager's sources by type. When exactly
 * one source remains and auto-select is on, it returns at once without showing the grid. Otherwise
 * it fills a grid whose column count depends on screen width. Picking a source stores it as last
 * used and finishes with RESULT_OK, and two Back presses within two seconds finish with
 * RESULT_CANCELED.
 */
package com.dm.dmplayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.model.VideoSource
import com.dm.dmplayer.service.VideoSourceManager

class SourceSelectionActivity : Activity() {

    private val TAG = "SourceSelectionActivity"
    private lateinit var recyclerView: RecyclerView
    private lateinit var sourceManager: VideoSourceManager
    private var mediaId: Long = 0
    private var mediaType: String = ""
    /**
     * hasExtra keeps a missing season as null instead of the default 0 that getIntExtra would
     * return.
     */
    private var season: Int? = null
    private var episode: Int? = null
    /**
     * Set to 0 so that the first Back press always falls outside the 2000 ms window.
     */
    private var lastBackPressTime: Long = 0
    
    companion object {
        const val EXTRA_MEDIA_ID = "media_id"
        const val EXTRA_MEDIA_TYPE = "media_type"
        const val EXTRA_SEASON_NUMBER = "season_number"
        const val EXTRA_EPISODE_NUMBER = "episode_number"
        /**
         * Key under which selectSource puts the chosen source id in the result intent.
         */
        const val EXTRA_SELECTED_SOURCE_ID = "selected_source_id"
        const val REQUEST_CODE_SELECT_SOURCE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "SourceSelectionActivity onCreate")
        setContentView(R.layout.activity_source_selection)

        // Get parameters
        mediaId = intent.getLongExtra(EXTRA_MEDIA_ID, 0)
        // A missing type defaults to movie, so only sources that support movies are kept.
        mediaType = intent.getStringExtra(EXTRA_MEDIA_TYPE) ?: "movie"
        season = if (intent.hasExtra(EXTRA_SEASON_NUMBER)) intent.getIntExtra(EXTRA_SEASON_NUMBER, 0) else null
        episode = if (intent.hasExtra(EXTRA_EPISODE_NUMBER)) intent.getIntExtra(EXTRA_EPISODE_NUMBER, 0) else null
        
        Log.d(TAG, "Params: mediaId=$mediaId, mediaType=$mediaType, season=$season, episode=$episode")

        sourceManager = VideoSourceManager(this)

        // Load sources
        loadSources()
    }

  /**
   * A type other than tv or movie keeps every source. An empty filtered list still shows the grid,
   * with no items in it.
   */
  private fun loadSources() {
      // Filter sources based on media type
      val availableSources = sourceManager.getAllSources().filter { source ->
          when (mediaType) {
              "tv" -> source.supportsTV
              "movie" -> source.supportsMovies
              else -> true
          }
      }

      Log.d(TAG, "Found ${availableSources.size} sources")
      availableSources.forEach { source ->
          Log.d(TAG, "Source: ${source.id} - ${source.name}")
      }

      // Auto-select if only one source available AND auto-select is enabled
      if (availableSources.size == 1 && sourceManager.isAutoSelectEnabled()) {
          Log.d(TAG, "Auto-selecting single source: ${availableSources[0].id}")
          selectSource(availableSources[0])
          return
      }

      // Show source selection grid
      recyclerView = findViewById(R.id.sources_recycler_view)
      // The column count is computed once here and does not change while the activity is open.
      recyclerView.layoutManager = GridLayoutManager(this, calculateColumns())

      val adapter = SourceAdapter(availableSources) { source ->
          Log.d(TAG, "User selected source: ${source.id}")
          selectSource(source)
      }
      recyclerView.adapter = adapter
  }

/**
 * The id is saved before returning, so a later grid highlights this source and can be matched
 * against getLastUsedSourceId.
 */
private fun selectSource(source: VideoSource) {
    // Save as last used (for next time)
    sourceManager.saveLastUsedSourceId(source.id)

    // Return selected source
    val resultIntent = Intent().apply {
        putExtra(EXTRA_SELECTED_SOURCE_ID, source.id)
    }
    // The caller gets RESULT_OK with the id under EXTRA_SELECTED_SOURCE_ID.
    setResult(RESULT_OK, resultIntent)
    finish()
}

    private fun calculateColumns(): Int {
        val displayMetrics = resources.displayMetrics
        // Converts pixels to dp. For example, 1920 px at density 2.0 is 960 dp, which gives 3
        // columns; at density 1.0 it is 1920 dp, giving 4; 1280 px at 2.0 is 640 dp, giving 2.
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density

        return when {
            screenWidthDp >= 1200 -> 4
            screenWidthDp >= 800 -> 3
            else -> 2
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                val currentTime = System.currentTimeMillis()
                // With presses at 10000 and 11500 ms, the gap of 1500 is under 2000, so the
                // activity cancels and finishes and then falls through to super. A press at 12500
                // instead gives a gap of 2500, which restarts the window, shows the toast and
                // consumes the event.
                if (currentTime - lastBackPressTime < 2000) {
                    setResult(RESULT_CANCELED)
                    finish()
                } else {
                    lastBackPressTime = currentTime
                    Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
                    return true
                }
            }
        }
        // Keys other than Back, and a confirmed second Back, go to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Declared inner so it can use the activity's layoutInflater and sourceManager.
     */
    inner class SourceAdapter(
        private val sources: List<VideoSource>,
        private val onItemClick: (VideoSource) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_source, parent, false)
            // The anonymous holder caches no child views, so each bind looks them up by id.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val source = sources[position]
            val itemView = holder.itemView
            
            // Set source name and description
            itemView.findViewById<TextView>(R.id.source_name).text = ACTIVITY_SOURCE_NAME_STRING
            itemView.findViewById<TextView>(R.id.source_description).text = ACTIVITY_SOURCE_DESCRIPTION_STRING
            
            // Load logo if available
            val logoView = itemView.findViewById<ImageView>(R.id.source_logo)
            // A logoResId of 0 means there is no resource, so the default drawable is shown.
            if (source.logoResId != 0) {
                logoView.setImageResource(source.logoResId)
            } else {
                logoView.setImageResource(R.drawable.ic_video_source_default)
            }

            // Check if this is the last used source
            val isLastUsed = source.id == sourceManager.getLastUsedSourceId()
            itemView.isActivated = isLastUsed
            // An item is shown activated while it has focus, and the last-used source stays
            // activated after focus leaves. The listener is replaced on each bind, so a recycled
            // view does not keep an earlier item's value.
            itemView.setOnFocusChangeListener { v, hasFocus ->
                v.setActivated(hasFocus || isLastUsed)
            }

            // Each bind replaces the listener, so a recycled view reports the source at its
            // current position.
            itemView.setOnClickListener {
                onItemClick(source)
            }
        }

        override fun getItemCount() = sources.size
    }
}
