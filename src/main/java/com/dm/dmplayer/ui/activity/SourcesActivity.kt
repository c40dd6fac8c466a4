/*
 * Shows the scraped sources for one movie or episode and hands a chosen one to the video player.
 * onCreate reads the title, ids and optional season and episode from the launching intent, builds
 * the heading, wires the list adapter and starts loadSources. loadSources fetches the sources in a
 * lifecycle coroutine and fills the adapter. Tapping a row calls onSourceClick, which resolves
 * that source and, on success, starts VideoPlayerActivity with its link and title. Both coroutines
 * share the progress bar and status text, and each hides the bar in finally whatever the outcome.
 */
package com.dm.dmplayer.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dm.dmplayer.R
import com.dm.dmplayer.models.ScrapedSource
import com.dm.dmplayer.scraper.BasicSourceResolver
import com.dm.dmplayer.scraper.DefaultSourceProvider
import com.dm.dmplayer.ui.adapter.SourcesAdapter
import kotlinx.coroutines.launch

class SourcesActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var titleText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var sourcesRecyclerView: RecyclerView

    // Adapter for displaying scraped sources
    private lateinit var sourcesAdapter: SourcesAdapter

    // Source provider and resolver
    private lateinit var sourceProvider: DefaultSourceProvider
    private lateinit var sourceResolver: BasicSourceResolver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sources)

        // Initialize UI components
        toolbar = findViewById(R.id.toolbar)
        titleText = findViewById(R.id.titleText)
        progressBar = findViewById(R.id.progressBar)
        statusText = findViewById(R.id.statusText)
        sourcesRecyclerView = findViewById(R.id.sourcesRecyclerView)

        // Set up toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Finding Sources..."

        // Get data from intent
        val title = intent.getStringExtra("title") ?: "Unknown"
        val year = intent.getStringExtra("year")
        val tmdbId = intent.getStringExtra("tmdb_id")
        val imdbId = intent.getStringExtra("imdb_id")
        // -1 marks a missing season or episode; each -1 is turned into null before loadSources is
        // called.
        val season = intent.getIntExtra("season", -1)
        val episode = intent.getIntExtra("episode", -1)

        // Set title text
        val displayTitle = if (season != -1 && episode != -1) {
            "$title S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}"
        } else {
            title + (year?.let { " ($it)" } ?: "")
        }
        titleText.text = displayTitle

        // Setup RecyclerView
        sourcesAdapter = SourcesAdapter(
            onSourceClick = { source -> onSourceClick(source) }
        )
        sourcesRecyclerView.layoutManager = LinearLayoutManager(this)
        sourcesRecyclerView.adapter = sourcesAdapter

        // Initialize source provider and resolver
        sourceProvider = DefaultSourceProvider()
        sourceResolver = BasicSourceResolver()

        // Load sources
        loadSources(title, tmdbId, imdbId, year, if (season != -1) season else null, if (episode != -1) episode else null)
    }

    private fun loadSources(title: String, tmdbId: String?, imdbId: String?, year: String?, season: Int?, episode: Int?) {
        // Show progress indicator
        progressBar.visibility = View.VISIBLE
        statusText.text = "Finding sources..."

        // Launch coroutine to fetch sources
        lifecycleScope.launch {
            // Any exception from the provider is shown in both the status text and a toast. The
            // adapter then keeps whatever list it held before.
            try {
                val sources = sourceProvider.loadSources(
                    title = title,
                    tmdbId = tmdbId,
                    imdbId = imdbId,
                    year = year,
                    season = season,
                    episode = episode
                )

                // Update adapter with sources
                sourcesAdapter.updateSources(sources)

                // Update UI
                supportActionBar?.title = "${sources.size} Sources Found"
                // The toolbar shows the count even when it is zero, so an empty result reads "0
                // Sources Found" with "No sources found" below.
                if (sources.isEmpty()) {
                    statusText.text = "No sources found"
                } else {
                    statusText.text = "Tap a source to play"
                }
            } catch (e: Exception) {
                statusText.text = "Error: ${e.message}"
                Toast.makeText(this@SourcesActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun onSourceClick(source: ScrapedSource) {
        // Show progress indicator
        progressBar.visibility = View.VISIBLE
        statusText.text = "Resolving source..."

        // Launch coroutine to resolve source
        lifecycleScope.launch {
            try {
                // Resolve source to get the playable URL
                val resolvedSource = sourceResolver.resolveSource(source)

                // A null result means the resolver produced no playable link. Only a toast is
                // shown, and the user stays on this list.
                if (resolvedSource != null) {
                    // Launch video player with resolved source
                    val intent = Intent(this@SourcesActivity, VideoPlayerActivity::class.java)
                    // These extra keys must match the ones VideoPlayerActivity reads, "videoUrl"
                    // and "videoTitle".
                    intent.putExtra("videoUrl", resolvedSource.link)
                    intent.putExtra("videoTitle", resolvedSource.title)
                    startActivity(intent)
                } else {
                    Toast.makeText(this@SourcesActivity, "Failed to resolve source", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@SourcesActivity, "Error resolving source: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Each tap launches its own coroutine, so with overlapping taps the first to
                // finish hides the bar while another may still be resolving.
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * The Up arrow acts like Back and leaves this screen; returning true marks the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
