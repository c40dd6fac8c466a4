package com.dm.dmplayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityOptionsCompat
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import com.dm.dmplayer.api.NetworkModule
import com.dm.dmplayer.content.ContentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoviesFragment : RowsSupportFragment() {

    private lateinit var contentManager: ContentManager
    private lateinit var rowsAdapter: ArrayObjectAdapter
    private val TAG = "MoviesFragment"
    
    // Reference to the MainFragment
    private var mainFragment: MainFragment? = null

    // Track loaded pages for each category to enable pagination
    private val pageTrackers = mutableMapOf<ContentManager.MovieCategory, Int>()
    
    // Keep track of which categories are loaded
    private val loadedCategories = mutableSetOf<ContentManager.MovieCategory>()
    
    // Track retry attempts for empty rows
    private val loadingRetries = mutableMapOf<ContentManager.MovieCategory, Int>()
    private val MAX_RETRIES = 3
    private val RETRY_DELAY = 2000L // 2 seconds
    
    // Track the last selected movie ID to avoid excessive background updates
    private var lastSelectedMovieId: Long = -1
    private val backgroundUpdateDebouncer = Handler(Looper.getMainLooper())
    private val BACKGROUND_UPDATE_DELAY = 300L // Delay in ms to debounce background updates
    
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
        contentManager = ContentManager(requireContext())
        // This fragment must sit inside a MainFragment; any other parent makes this cast throw.
        mainFragment = parentFragment as MainFragment
        
        setupUI()
        setupEventListeners()
        loadData()
    }

    private fun setupUI() {
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        adapter = rowsAdapter
    }
    
    private fun setupEventListeners() {
        // Set up selection listener to update background
        onItemViewSelectedListener = OnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            if (item is Movie) {
                Log.d(TAG, "Selected movie item: ${item.title}")
                updateBackgroundForMovie(item)
                
                // Check if we need to load more content (infinite scrolling)
                val listRow = row as ListRow
                val itemPosition = (listRow.adapter as ArrayObjectAdapter).indexOf(item)
                // Paging starts once the selected card is among the last five of its row; with 20
                // cards, selecting index 15 or later asks for the next page.
                if (itemPosition >= (listRow.adapter as ArrayObjectAdapter).size() - 5) {
                    // User is approaching the end of the row, load more content
                    // The header id is the row's category index, which differs from the row's
                    // position once a category before it failed to load.
                    val categoryIndex = listRow.headerItem.id.toInt()
                    if (categoryIndex >= 0 && categoryIndex < categories.size) {
                        loadMoreContent(categories[categoryIndex], rowsAdapter.indexOf(row))
                    }
                }
            }
        }
        
        // Set up click listener for navigating to details
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            if (item is Movie) {
                val intent = Intent(activity, DetailsActivity::class.java)
                // The details screen receives the movie under the key "Movie", so Movie must stay
                // Serializable.
                intent.putExtra("Movie", item)
                // The card's image is the shared element for the transition, under the name
                // "hero".
                val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        (itemViewHolder.view as ImageCardView).mainImageView,
                        "hero").toBundle()
                startActivity(intent, bundle)
            }
        }
    }
    
    // Debounced background update
    private fun updateBackgroundForMovie(movie: Movie) {
        // Skip update if we're already showing this movie
        if (movie.id == lastSelectedMovieId) {
            return
        }
        
        // The id is stored when the card is selected, not when the update runs, so selecting the
        // same card again does not restart the timer.
        lastSelectedMovieId = movie.id
        
        // Cancel any pending updates
        backgroundUpdateDebouncer.removeCallbacksAndMessages(null)
        
        // Schedule a new update with debounce
        backgroundUpdateDebouncer.postDelayed({
            // By the time the delay ends the fragment may be detached, and then the update is
            // dropped silently.
            val mainFrag = parentFragment as? MainFragment ?: return@postDelayed
            
            // If background URL is missing, fetch it
            if (movie.backgroundImageUrl == null && movie.id > 0) {
                prefetchMovieDetails(movie)
            } else if (!movie.backgroundImageUrl.isNullOrEmpty()) {
                mainFrag.updateBackground(movie.backgroundImageUrl)
            } else if (!movie.cardImageUrl.isNullOrEmpty()) {
                // Fall back to the card image
                mainFrag.updateBackground(movie.cardImageUrl)
            }
        }, BACKGROUND_UPDATE_DELAY)
    }

    private fun prefetchMovieDetails(movie: Movie) {
        // Returns early when metadataLoaded is set.
        if (movie.metadataLoaded) return // Skip if already loaded
        
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val tmdbService = NetworkModule.createTmdbService()
                
                // Any media type other than "tv" is treated as a movie.
                if (movie.mediaType == "tv") {
                    val response = withContext(Dispatchers.IO) {
                        tmdbService.getTvDetails(movie.id, "YOUR_TMDB_API_KEY")
                    }
                    
                    if (response.isSuccessful && response.body() != null) {
                        val tvDetails = response.body()!!
                        val enrichedMovie = Movie.fromTvDetails(tvDetails)
                        
                        // Update the background preemptively in advance
                        if (!enrichedMovie.backgroundImageUrl.isNullOrEmpty()) {
                            // The parent is read again after the network call because the fragment
                            // may have been detached meanwhile; a null parent skips the update.
                            val mainFragment = parentFragment as? MainFragment
                            
                            Log.d(TAG, "Prefetch complete - updating background with new backdrop URL")
                            mainFragment?.updateBackground(enrichedMovie.backgroundImageUrl)
                        }
                    }
                } else {
                    val response = withContext(Dispatchers.IO) {
                        tmdbService.getMovieDetails(movie.id, "YOUR_TMDB_API_KEY")
                    }
                    
                    if (response.isSuccessful && response.body() != null) {
                        val movieDetails = response.body()!!
                        val enrichedMovie = Movie.fromMovieDetails(movieDetails)
                        
                        // Update the background preemptively in advance
                        if (!enrichedMovie.backgroundImageUrl.isNullOrEmpty()) {
                            val mainFragment = parentFragment as? MainFragment
                            
                            Log.d(TAG, "Prefetch complete - updating background with new backdrop URL")
                            mainFragment?.updateBackground(enrichedMovie.backgroundImageUrl)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error prefetching details for ${movie.title}", e)
            }
        }
    }

    private lateinit var categories: List<ContentManager.MovieCategory>

    private fun loadData() {
        // The order of this list sets the order of the rows on screen.
        categories = listOf(
            ContentManager.MovieCategory.TRENDING,
            ContentManager.MovieCategory.POPULAR,
            ContentManager.MovieCategory.TOP_RATED,
            ContentManager.MovieCategory.ACTION,
            ContentManager.MovieCategory.COMEDY,
            ContentManager.MovieCategory.DRAMA,
            ContentManager.MovieCategory.SCIFI,
            ContentManager.MovieCategory.HORROR
        )

        // Initialize page trackers
        categories.forEach { category ->
            pageTrackers[category] = 1
            // Resetting the retry counts gives every category a fresh retry each time loadData
            // runs.
            loadingRetries[category] = 0
        }

        // Show loading indicator
        showLoadingState(true)
        
        // Load content for each category
        CoroutineScope(Dispatchers.Main).launch {
            // Only first-pass successes are counted, so the empty state can appear even if a retry
            // adds rows later.
            var loadedCount = 0
            
            // Initial attempt to load all categories
            categories.forEachIndexed { index, category ->
                try {
                    // Categories load one after another, so rows are added in list order.
                    val movies = withContext(Dispatchers.IO) {
                        contentManager.getMoviesByCategory(category, 1)
                    }
                    
                    if (movies.isNotEmpty()) {
                        val rowAdapter = ArrayObjectAdapter(CardPresenter())
                        movies.forEach { movie ->
                            rowAdapter.add(movie)
                        }
                        
                        // The header id is the category's index in the list, which matches the id
                        // used when a retry inserts the row.
                        val header = HeaderItem(index.toLong(), category.displayName)
                        rowsAdapter.add(ListRow(header, rowAdapter))
                        loadedCategories.add(category)
                        loadedCount++
                    } else {
                        // Row is empty - schedule a retry
                        scheduleRetryForCategory(category)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading category: ${category.displayName}", e)
                    // Schedule a retry on error
                    scheduleRetryForCategory(category)
                }
            }
            
            // Hide loading indicator
            showLoadingState(false)
            
            Log.d(TAG, "Initially loaded $loadedCount/${categories.size} categories")
            
            // If nothing loaded at all after initial attempts, show error message
            if (loadedCount == 0) {
                showEmptyState()
            }
        }
    }
    
    private fun scheduleRetryForCategory(category: ContentManager.MovieCategory) {
        val currentRetry = loadingRetries[category] ?: 0
        // The counter only rises here, and a failed or empty retry schedules the next one, so each
        // call to loadData gives a category at most MAX_RETRIES retries.
        if (currentRetry < MAX_RETRIES) {
            loadingRetries[category] = currentRetry + 1
            
            // Schedule a retry after delay
            CoroutineScope(Dispatchers.Main).launch {
                // Backoff grows with the attempt number: 2 s for the first retry, 4 s for the
                // second, 6 s for the third.
                delay(RETRY_DELAY * (currentRetry + 1)) // Increasing delay
                
                Log.d(TAG, "Retry #${currentRetry + 1} for ${category.displayName}")
                
                try {
                    val movies = contentManager.getMoviesByCategory(category, 1, true) // Force refresh
                    
                    // The loaded-set check keeps a category that already has a row from getting a
                    // second one.
                    if (movies.isNotEmpty() && !loadedCategories.contains(category)) {
                        // Find appropriate position for this category
                        val categoryPosition = categories.indexOf(category)
                        
                        val rowAdapter = ArrayObjectAdapter(CardPresenter())
                        movies.forEach { movie ->
                            rowAdapter.add(movie)
                        }
                        
                        val header = HeaderItem(categoryPosition.toLong(), category.displayName)
                        
                        // Insert at appropriate position
                        rowsAdapter.add(minOf(categoryPosition, rowsAdapter.size()), ListRow(header, rowAdapter))
                        loadedCategories.add(category)
                        
                        Log.d(TAG, "Successfully loaded ${category.displayName} on retry")
                    } else if (movies.isEmpty()) {
                        scheduleRetryForCategory(category)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Retry failed for ${category.displayName}", e)
                }
            }
        }
    }
    
    // Currently a no-op
    private fun showLoadingState(isLoading: Boolean) {}
    
    private fun showEmptyState() {
        val emptyRowAdapter = ArrayObjectAdapter(CardPresenter())
        
        // Add a placeholder item
        emptyRowAdapter.add(Movie(
            id = -1,
            title = "No Movies Available",
            description = "Please check your connection and try again",
            cardImageUrl = null
        ))
        
        // This placeholder uses id -1, so selecting it never starts a details fetch.
        val header = HeaderItem(0, "Movies")
        rowsAdapter.add(ListRow(header, emptyRowAdapter))
    }
    
    private fun loadMoreContent(category: ContentManager.MovieCategory, rowIndex: Int) {
        // Get the next page for this category
        val currentPage = pageTrackers[category] ?: return
        // The tracker starts at 1 and a page is fetched only while it is at most 5, so pages 2 to
        // 6 are the most any row can add.
        if (currentPage > 5) return // Limit max pages
        
        // The tracker is raised before the request, so another selection near the end while this
        // fetch runs asks for the following page instead of repeating this one.
        pageTrackers[category] = currentPage + 1
        
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val movies = contentManager.getMoviesByCategory(category, currentPage + 1)
                
                if (movies.isNotEmpty()) {
                    // Get the row for this category
                    if (rowIndex < rowsAdapter.size()) {
                        // Assumes every row in the adapter is a ListRow backed by an
                        // ArrayObjectAdapter.
                        val row = rowsAdapter.get(rowIndex) as ListRow
                        val adapter = row.adapter as ArrayObjectAdapter
                        
                        withContext(Dispatchers.Main) {
                            movies.forEach { movie ->
                                if (!adapter.unmodifiableList<Movie>().contains(movie)) {
                                    adapter.add(movie)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading more content for category: ${category.displayName}", e)
            }
        }
    }
}
