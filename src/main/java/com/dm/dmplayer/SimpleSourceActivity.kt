/*
 * Shows a dialog-styled list of playback sources for one media item and returns the chosen one to
 * the caller as the activity result. onCreate reads the item from intent extras. Live types go
 * straight to the embedded list from VideoSourceManager; every other type starts a coroutine that
 * asks ScraperManager for sources. Scraped results are kept in scrapedSources and shown free
 * first, then premium, with the embedded list appended below; an empty result or a scraping error
 * shows only the embedded list. Picking a row sets RESULT_OK with the source URL and finishes, and
 * back sets RESULT_CANCELED.
 */
package com.dm.dmplayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.dm.dmplayer.scraper.ScraperManager
import com.dm.dmplayer.scraper.ScraperSource
import com.dm.dmplayer.scraper.impl.FMoviesScraper
import com.dm.dmplayer.scraper.impl.LookMovieScraper
import com.dm.dmplayer.scraper.impl.MoviesOnlineScraper
import com.dm.dmplayer.scraper.impl.VidSrcScraper
import com.dm.dmplayer.service.VideoSourceManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Enhanced Source Activity with scraper integration
 * Shows scraped sources first, then falls back to embedded players
 */
class SimpleSourceActivity : Activity() {

    private val TAG = "SimpleSourceActivity"
    /**
     * Supplies the embedded sources, builds their URLs through each source's generateUrl and
     * stores the id of the last embedded source picked.
     */
    private lateinit var sourceManager: VideoSourceManager
    /**
     * Vertical container for every header, source row and error line; its childCount decides which
     * row takes focus, so the order rows are added in matters.
     */
    private lateinit var sourceContainer: LinearLayout
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var statusText: TextView
    
    // Parameters for generating URLs
    private var mediaId: Long = 0
    /**
     * Checked against the three live type strings in onCreate to skip scraping, and passed to
     * generateUrl for embedded sources.
     */
    private var mediaType: String = "movie"
    /**
     * Null unless the caller sent the extra; an episode search needs both this and episodeNumber
     * non-null, otherwise a movie search runs.
     */
    private var seasonNumber: Int? = null
    private var episodeNumber: Int? = null
    private var title: String = ""
    private var year: String? = null
    
    // Scraper integration
    private lateinit var scraperManager: ScraperManager
    /**
     * The Main dispatcher means scrapeSources resumes on the UI thread after its suspend call, so
     * it can touch views directly; the single Job is cancelled in onDestroy.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Holds the latest scrape result: displayScrapedSources builds rows from it, and
     * showOriginalSources reads it to decide whether an embedded row should take focus.
     */
    private val scrapedSources = mutableListOf<ScraperSource>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Show the activity as a dialog without a title
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Content is set only after the no-title request above, because Android throws if a window
        // feature is requested once content has been added.
        setContentView(R.layout.activity_simple_source)
        
        // Size the window to its content and center it
        window.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        window.setGravity(Gravity.CENTER)
        
        // Make the background darkened
        window.setDimAmount(0.7f)
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        
        // Get parameters from intent
        mediaId = intent.getLongExtra("media_id", 0)
        mediaType = intent.getStringExtra("media_type") ?: "movie"
        // getIntExtra cannot signal a missing key, so hasExtra chooses between the value and null;
        // a caller that sends 0 still gets 0, not null.
        seasonNumber = if (intent.hasExtra("season_number")) intent.getIntExtra("season_number", 0) else null
        episodeNumber = if (intent.hasExtra("episode_number")) intent.getIntExtra("episode_number", 0) else null
        // With no title extra, the scrapers are searched with the literal "Unknown".
        title = intent.getStringExtra("title") ?: "Unknown"
        year = intent.getStringExtra("year")
        
        Log.d(TAG, "Parameters: mediaId=$mediaId, mediaType=$mediaType, season=$seasonNumber, episode=$episodeNumber, title=$title")
        
        // Initialize UI components
        sourceContainer = findViewById(R.id.source_container)
        loadingIndicator = findViewById(R.id.loading_indicator)
        statusText = findViewById(R.id.status_text)
        
        // Initialize source manager
        sourceManager = VideoSourceManager(this)
        
        // Initialize scraper manager
        initializeScraperManager()
        
        // For live content, use the original source selection (no scraping)
        if (mediaType == "live" || mediaType == "channel" || mediaType == "live_tv") {
            // Live content never touches scrapedSources, so it stays empty and the first embedded
            // row takes focus.
            Log.d(TAG, "Live content detected, using original source selection")
            showOriginalSources()
            return
        }
        
        // For movies/TV shows, start scraping
        statusText.text = "Searching for sources..."
        // The spinner and status stay visible until displayScrapedSources or handleScrapingError
        // hides or replaces them.
        statusText.visibility = View.VISIBLE
        loadingIndicator.visibility = View.VISIBLE
        
        // Start scraping sources
        activityScope.launch {
            try {
                // Any exception from scraping other than cancellation lands here and switches to the
                // embedded-only list.
                scrapeSources()
            } catch (e: CancellationException) {
                // onDestroy cancelled the scrape; the activity is gone, so nothing is shown
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error during scraping", e)
                handleScrapingError()
            }
        }
    }
    
    /**
     * Creates the manager and registers four scraper instances; it must run before scrapeSources,
     * which reads the lateinit scraperManager.
     */
    private fun initializeScraperManager() {
        scraperManager = ScraperManager(this)
        scraperManager.registerScraper(VidSrcScraper())
        scraperManager.registerScraper(LookMovieScraper())
        scraperManager.registerScraper(MoviesOnlineScraper())
        scraperManager.registerScraper(FMoviesScraper())
        
        Log.d(TAG, "Initialized scraper manager with ${scraperManager.getScrapers().size} scrapers")
    }
    
    /**
     * Picks an episode or movie search, stores the result in scrapedSources and builds the list.
     * Exceptions propagate to the try block in onCreate.
     */
    private suspend fun scrapeSources() {
        // Both numbers are needed: season 2 with no episode extra falls through to a movie search.
        // The id is passed as decimal text, so 550 becomes "550".
        val sources = if (seasonNumber != null && episodeNumber != null) {
            statusText.text = "Searching for episode sources..."
            scraperManager.scrapeEpisode(title, mediaId.toString(), null, year, seasonNumber!!, episodeNumber!!)
        } else {
            statusText.text = "Searching for movie sources..."
            scraperManager.scrapeMovie(title, mediaId.toString(), null, year)
        }
        
        Log.d(TAG, "Found ${sources.size} scraped sources")
        
        // Clearing before adding keeps the list equal to this one result rather than piling
        // results up.
        scrapedSources.clear()
        scrapedSources.addAll(sources)
        
        // The coroutine is already on the main thread here, and runOnUiThread runs the block at
        // once when called from the UI thread.
        runOnUiThread {
            displayScrapedSources()
        }
    }
    
    /**
     * Hides the progress views, then fills the container with scraped rows under headers, ending
     * with the embedded fallback list.
     */
    private fun displayScrapedSources() {
        loadingIndicator.visibility = View.GONE
        statusText.visibility = View.GONE
        
        // No scraped sources: the status line is shown again and showOriginalSources clears the
        // container, so only embedded rows appear.
        if (scrapedSources.isEmpty()) {
            statusText.text = "No sources found. Falling back to embedded players..."
            statusText.visibility = View.VISIBLE
            showOriginalSources()
            return
        }
        
        // Group sources by type
        val freeSources = scrapedSources.filter { !it.isPremium }
        val premiumSources = scrapedSources.filter { it.isPremium }
        
        // Add free sources first
        if (freeSources.isNotEmpty()) {
            addSourceHeader("Free Sources")
            freeSources.forEach { source ->
                addScrapedSourceButton(source)
            }
        }
        
        // Add premium sources
        if (premiumSources.isNotEmpty()) {
            addSourceHeader("Premium Sources")
            premiumSources.forEach { source ->
                addScrapedSourceButton(source)
            }
        }
        
        // Add fallback embedded sources
        addSourceHeader("Embedded Players (Fallback)")
        // Appending without clearing keeps the scraped rows above; because scrapedSources is
        // non-empty, no embedded row asks for focus.
        showOriginalSources(false) // Don't clear existing content
    }
    
    /**
     * Adds a non-clickable grey label row; it counts toward childCount, which is why the first
     * scraped row is at count 2.
     */
    private fun addSourceHeader(headerText: String) {
        val headerView = TextView(this)
        headerView.text = headerText
        headerView.textSize = 16f
        headerView.setTextColor(0xFF888888.toInt())
        headerView.setPadding(24, 16, 24, 8)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        headerView.layoutParams = layoutParams
        sourceContainer.addView(headerView)
    }
    
    /**
     * Builds one clickable row for a scraped source, styled by type, and makes the first scraped
     * row in the container take focus.
     */
    private fun addScrapedSourceButton(source: ScraperSource) {
        val sourceButton = TextView(this)
        
        // Create display text with quality and size info
        val displayText = buildSourceDisplayText(source)
        sourceButton.text = displayText
        sourceButton.textSize = 18f
        sourceButton.setPadding(24, 20, 24, 20)
        
        // Style based on source type
        if (source.isPremium) {
            // Premium is tested first, so a source that is both premium and direct gets the
            // premium look, while its label still carries both icons.
            sourceButton.setBackgroundResource(R.drawable.source_button_background_premium)
            sourceButton.setTextColor(0xFFFFFF00.toInt()) // Yellow for premium
        } else if (source.isDirect) {
            sourceButton.setBackgroundResource(R.drawable.source_button_background_direct)
            sourceButton.setTextColor(0xFF00FF00.toInt()) // Green for direct
        } else {
            sourceButton.setBackgroundResource(R.drawable.source_button_background)
            sourceButton.setTextColor(0xFFFFFFFF.toInt()) // White for embedded
        }
        
        // Set layout parameters
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(0, 4, 0, 4)
        sourceButton.layoutParams = layoutParams
        
        // Set click listener
        sourceButton.setOnClickListener {
            selectScrapedSource(source)
        }
        
        // Make buttons focusable
        sourceButton.isFocusable = true
        sourceButton.isFocusableInTouchMode = true
        
        sourceContainer.addView(sourceButton)
        
        // Request focus on first button, which follows its section header
        if (sourceContainer.childCount == 2) {
            sourceButton.requestFocus()
        }
    }
    
    /**
     * Joins name, quality, size and icons; quality and size are left out when empty or "Unknown".
     * Example: source "vidsrc", quality "1080", size "2.1 GB", direct only gives "Vidsrc [1080p]
     * (2.1 GB) ⚡".
     */
    private fun buildSourceDisplayText(source: ScraperSource): String {
        val qualityText = if (source.quality.isNotEmpty() && source.quality != "Unknown") {
            " [${source.quality}p]"
        } else ""
        
        val sizeText = if (source.size.isNotEmpty() && source.size != "Unknown") {
            " (${source.size})"
        } else ""
        
        val premiumIcon = if (source.isPremium) " 💎" else ""
        val directIcon = if (source.isDirect) " ⚡" else ""
        
        return "${source.source.capitalize()}$qualityText$sizeText$premiumIcon$directIcon"
    }
    
    /**
     * Returns the scraped link directly, with flags telling the caller whether it is direct and
     * what quality it has, then closes the dialog.
     */
    private fun selectScrapedSource(source: ScraperSource) {
        Log.d(TAG, "Selected scraped source: ${source.source} - ${source.link}")
        
        val resultIntent = Intent()
        // The SCRAPED_ prefix sets scraped picks apart from the plain ids that
        // selectOriginalSource returns.
        resultIntent.putExtra("selected_source", "SCRAPED_${source.source}")
        resultIntent.putExtra("source_url", source.link)
        resultIntent.putExtra("is_direct", source.isDirect)
        resultIntent.putExtra("quality", source.quality)
        resultIntent.putExtra("source_title", source.title)
        
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
    
    /**
     * Shows original embedded sources (fallback)
     */
    private fun showOriginalSources(clearContainer: Boolean = true) {
        // Defaults to clearing so live content, empty results and errors show only embedded rows;
        // displayScrapedSources passes false to append.
        if (clearContainer) {
            sourceContainer.removeAllViews()
        }
        
        val allSources = sourceManager.getAllSources()
        // Compared to each source id so the matching row is marked "(Previous)" with its own
        // background.
        val preferredSourceId = intent.getStringExtra("preferred_source_id")
        
        Log.d(TAG, "Showing ${allSources.size} original embedded sources")
        
        // With no embedded sources, one red message row is added and nothing is selectable, unless
        // scraped rows were already appended above.
        if (allSources.isEmpty()) {
            val errorText = TextView(this).apply {
                text = "No sources available"
                textSize = 18f
                setTextColor(0xFFFF0000.toInt())
                setPadding(24, 20, 24, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            sourceContainer.addView(errorText)
            return
        }
        
        // Add each embedded source
        for (source in allSources) {
            // When the extra is missing, preferredSourceId is null, so no row matches unless a
            // source id is null.
            val isPreferred = source.id == preferredSourceId
            
            val sourceButton = TextView(this).apply {
                text = source.name + " [Embedded]"
                textSize = 18f
                setPadding(24, 20, 24, 20)
                setBackgroundResource(R.drawable.source_button_background)
                setTextColor(0xFFCCCCCC.toInt()) // Gray for embedded
                
                // Runs after the default styling, so a preferred row's background and label
                // replace the plain ones while the grey text colour stays.
                if (isPreferred) {
                    setBackgroundResource(R.drawable.source_button_background_preferred)
                    text = source.name + " [Embedded] (Previous)"
                }
                
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 4, 0, 4)
                }
                
                setOnClickListener {
                    selectOriginalSource(source)
                }
                
                isFocusable = true
                isFocusableInTouchMode = true
            }
            
            sourceContainer.addView(sourceButton)
            
            // Request focus on the first button if there are no scraped sources
            if (sourceContainer.childCount == 1 && scrapedSources.isEmpty()) {
                sourceButton.requestFocus()
            }
        }
    }
    
    /**
     * Stores the picked id through sourceManager, then returns an embedded URL built from the
     * media id, type and episode numbers, with is_direct always false.
     */
    private fun selectOriginalSource(source: com.dm.dmplayer.model.VideoSource) {
        Log.d(TAG, "Selecting original source: ${source.id} for mediaId=$mediaId, mediaType=$mediaType")
        sourceManager.saveLastUsedSourceId(source.id)
        
        val resultIntent = Intent()
        resultIntent.putExtra("selected_source", source.id)
        // The URL is built with the same four values used for logging below, so both calls receive
        // identical arguments.
        resultIntent.putExtra("source_url", source.generateUrl(mediaId, mediaType, seasonNumber, episodeNumber))
        resultIntent.putExtra("is_direct", false)
        
        setResult(Activity.RESULT_OK, resultIntent)
        
        val generatedUrl = source.generateUrl(mediaId, mediaType, seasonNumber, episodeNumber)
        Log.d(TAG, "Generated URL: $generatedUrl")
        
        finish()
    }
    
    /**
     * Hides the spinner, explains the fallback in the status line and a toast, then shows only
     * embedded rows because the container is cleared.
     */
    private fun handleScrapingError() {
        runOnUiThread {
            loadingIndicator.visibility = View.GONE
            statusText.text = "Error finding sources. Using embedded players..."
            statusText.visibility = View.VISIBLE
            Toast.makeText(this, "Error scraping sources, falling back to embedded players", Toast.LENGTH_SHORT).show()
            showOriginalSources()
        }
    }
    
    /**
     * Cancelling gives the caller RESULT_CANCELED with no data; the pending transition uses no
     * enter animation and slides this dialog down on exit.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
        overridePendingTransition(0, R.anim.slide_down)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope's Job stops a scrape still running; the CancellationException is
        // rethrown in onCreate, so no error UI is shown for a closed activity.
        activityScope.coroutineContext[Job]?.cancel()
    }
}
