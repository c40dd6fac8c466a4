/*
 * Provides a TV search screen that waits for typing to pause, queries TMDB off the main thread and
 * shows the results as card rows grouped by media type. Typed text goes through onQueryTextChange,
 * which schedules performSearch on a main-thread handler after a short delay; submitting the query
 * calls performSearch at once. Each search shows a placeholder loading row, replaces any search
 * still running, and then swaps in result, no-results or error rows. All rows live in rowsAdapter,
 * which onCreate must build before any query callback can run. Clicking a real result opens a
 * details screen with a shared-image transition.
 */
package com.dm.dmplayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.core.app.ActivityOptionsCompat
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.dm.dmplayer.api.NetworkModule
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acting as its own CoroutineScope means every launch runs on the main dispatcher as a child of
 * job, so cancelling job in onDestroy also stops any search still running.
 */
class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider, CoroutineScope {
    private val TAG = "SearchFragment"
    /**
     * This handler is bound to the main looper, so the delayed search runs on the main thread,
     * where performSearch can touch rowsAdapter directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the search waiting for its delay, so the next keystroke or a submit can remove it
     * before it runs.
     */
    private var searchRunnable: Runnable? = null
    
    /**
     * This is the adapter that getResultsAdapter returns, so every row the screen shows is added
     * here; it is lateinit and only valid after onCreate.
     */
    lateinit var rowsAdapter: ArrayObjectAdapter
    lateinit var cardPresenter: CardPresenter
    internal val tmdbService = NetworkModule.createTmdbService()
    private val job = Job()
    /**
     * Holds the most recent search coroutine so that the next performSearch can cancel it.
     */
    private var searchJob: Job? = null
    private val SEARCH_DELAY_MS = 300L
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With a ListRowPresenter, each entry must be a ListRow that holds its own adapter of
        // cards.
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        cardPresenter = CardPresenter()

        setSearchResultProvider(this)
        setOnItemViewClickedListener(ItemViewClickedListener())
        setOnItemViewSelectedListener(ItemViewSelectedListener())
        
        // Empty callback: no speech recognizer is launched
        setSpeechRecognitionCallback {
        }
    }

    override fun getResultsAdapter(): ObjectAdapter {
        return rowsAdapter
    }

    /**
     * Removing the pending runnable first makes this a debounce. For example, if "a", "ab" and
     * "abc" arrive 100 ms apart, only "abc" is searched, 300 ms after the last keystroke. Empty
     * text clears the rows at once and schedules nothing.
     */
    override fun onQueryTextChange(newQuery: String): Boolean {
        searchRunnable?.let { handler.removeCallbacks(it) }
        
        if (TextUtils.isEmpty(newQuery)) {
            rowsAdapter.clear()
            return true
        }

        // Create new search runnable with delay
        searchRunnable = object : Runnable {
            override fun run() {
                performSearch(newQuery)
            }
        }.also { runnable ->
            handler.postDelayed(runnable, SEARCH_DELAY_MS)
        }

        return true
    }

    /**
     * A submit drops any pending debounced search, so the same query does not run a second time
     * when the delay ends.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        // Cancel any pending search
        searchRunnable?.let { handler.removeCallbacks(it) }
        searchRunnable = null
        
        // Perform the search immediately
        performSearch(query)
        return true
    }

    /**
     * Runs on the main thread, from either the handler or a submit. The loading row stays visible
     * until the coroutine clears rowsAdapter.
     */
    private fun performSearch(query: String) {
        rowsAdapter.clear()
        showLoadingRow()

        // A newer search cancels the one still in flight, so an older response cannot overwrite
        // its rows.
        searchJob?.cancel()
        searchJob = launch {
            try {
                // Only the network call moves to the IO dispatcher. The response is then checked
                // with isSuccessful and body() before anything is read from it.
                val response = withContext(Dispatchers.IO) {
                    tmdbService.searchContent("YOUR_TMDB_API_KEY", query)
                }

                withContext(Dispatchers.Main) {
                    if (response.isSuccessful && response.body() != null) {
                        // The body is known to be non-null here because the condition above
                        // checked it.
                        val searchResults = response.body()!!.results.map { Movie.fromTmdbMovie(it) }
                        rowsAdapter.clear()

                        if (searchResults.isNotEmpty()) {
                            // Group results by type
                            val movies = searchResults.filter { it.mediaType == "movie" }
                            val tvShows = searchResults.filter { it.mediaType == "tv" }
                            val people = searchResults.filter { it.mediaType == "person" }

                            // Header ids follow the order of the rows that are actually added. For
                            // example, with only movies and people, Movies gets 0 and People gets
                            // 1.
                            var rowNumber = 0

                            // Add movies row if there are any
                            if (movies.isNotEmpty()) {
                                val moviesAdapter = ArrayObjectAdapter(cardPresenter)
                                movies.forEach { moviesAdapter.add(it) }
                                val header = HeaderItem(rowNumber++.toLong(), "Movies")
                                rowsAdapter.add(ListRow(header, moviesAdapter))
                            }

                            // Add TV shows row if there are any
                            if (tvShows.isNotEmpty()) {
                                val tvAdapter = ArrayObjectAdapter(cardPresenter)
                                tvShows.forEach { tvAdapter.add(it) }
                                val header = HeaderItem(rowNumber++.toLong(), "TV Shows")
                                rowsAdapter.add(ListRow(header, tvAdapter))
                            }

                            // Add people row if there are any
                            if (people.isNotEmpty()) {
                                val peopleAdapter = ArrayObjectAdapter(cardPresenter)
                                people.forEach { peopleAdapter.add(it) }
                                // No increment is needed here because People is always the last
                                // row.
                                val header = HeaderItem(rowNumber.toLong(), "People")
                                rowsAdapter.add(ListRow(header, peopleAdapter))
                            }
                        } else {
                            showNoResultsRow()
                        }
                    } else {
                        // A failed status or a missing body shows the error row in place of the
                        // loading row.
                        rowsAdapter.clear()
                        showErrorRow()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Search error", e)
                withContext(Dispatchers.Main) {
                    rowsAdapter.clear()
                    showErrorRow()
                }
            }
        }
    }

    /**
     * Placeholder cards use id -1, which the click listener treats as not clickable.
     */
    private fun showLoadingRow() {
        val loadingAdapter = ArrayObjectAdapter(cardPresenter)
        loadingAdapter.add(Movie(
            id = -1,
            title = "Loading...",
            description = "Please wait while we search for results"
        ))
        val header = HeaderItem(0, "Searching...")
        rowsAdapter.add(ListRow(header, loadingAdapter))
    }

    private fun showNoResultsRow() {
        val noResultsAdapter = ArrayObjectAdapter(cardPresenter)
        noResultsAdapter.add(Movie(
            id = -1,
            title = "No Results Found",
            description = "Try a different search term"
        ))
        val header = HeaderItem(0, "No Results")
        rowsAdapter.add(ListRow(header, noResultsAdapter))
    }

    private fun showErrorRow() {
        val errorAdapter = ArrayObjectAdapter(cardPresenter)
        errorAdapter.add(Movie(
            id = -1,
            title = "Search Error",
            description = "An error occurred while searching"
        ))
        val header = HeaderItem(0, "Error")
        rowsAdapter.add(ListRow(header, errorAdapter))
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // Only Movie items with a non-negative id open details, so the loading, no-results and
            // error cards do nothing when clicked.
            if (item !is Movie || item.id < 0) return // Skip loading/error placeholders

            // Only mediaType "tv" opens TvShowDetailsActivity. Movies, people and any other type
            // open DetailsActivity.
            val intent = if (item.mediaType == "tv") {
                Intent(activity, TvShowDetailsActivity::class.java)
            } else {
                Intent(activity, DetailsActivity::class.java)
            }
            
            intent.putExtra("Movie", item)

            // The card's main image becomes a shared element named "hero". The cast throws a
            // ClassCastException if the presenter's view is not an ImageCardView.
            val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                requireActivity(),
                (itemViewHolder.view as ImageCardView).mainImageView,
                "hero"
            ).toBundle()
            
            startActivity(intent, bundle)
        }
    }

    private inner class ItemViewSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ) {
            if (item is Movie) {
                item.backgroundImageUrl
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the parent job also cancels searchJob, so no result or error rows are posted
        // after the fragment is destroyed.
        job.cancel()
    }
}
