/*
 * Shows a Leanback row of TV genre filters above one row of show cards for the selected genre,
 * paging in more shows as the user nears the end of that row. On creation it builds the row
 * adapter and launches a coroutine that fetches genres, adds the filter row and then loads the
 * first page. Clicking a filter resets paging state, drops the content row and rebuilds it.
 * Selecting a card updates the parent's background and may request the next page. The paging
 * fields and loadJob are shared by these paths, and every coroutine is a child of one Job that
 * onDestroy cancels.
 */
package com.dm.dmplayer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import com.dm.dmplayer.content.ContentManager
import com.dm.dmplayer.model.FilterItem
import com.dm.dmplayer.presenter.FilterPresenter
import com.dm.dmplayer.presenter.LargeCardPresenter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TVShowsFragment : RowsSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider, CoroutineScope {
    private val TAG = "TVShowsFragment"
    private val job = Job()
    /**
     * Each launch here uses this context, so adapter edits run on the main thread, and cancelling
     * job stops every load at once.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var contentManager: ContentManager
    private lateinit var mainFragment: MainFragment
    private var currentCategory: ContentManager.TvShowCategory = ContentManager.TvShowCategory.POPULAR
    /**
     * -1 means no genre chosen yet; loadNextPage refuses to run while it stays -1.
     */
    private var currentGenreId: Int = -1  // Track current genre
    /**
     * The filter row's header uses id 0 and the content row uses id 1; the selection listener
     * finds the content row by id 1.
     */
    private var FILTER_ROW_ID: Long = 0
    private val CONTENT_START_ROW_ID: Long = 1
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)
    private var isLoading = false
    private var hasMoreContent = true
    /**
     * The next page to request, starting at 1 and advanced only after a non-empty page is
     * appended.
     */
    private var currentPage = 1
    // The genre lookup or page request in flight, cancelled when another genre is loaded.
    private var loadJob: Job? = null
    private lateinit var rowsAdapter: ArrayObjectAdapter

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return mainFragmentAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentManager = ContentManager(requireContext())
        // The cast throws if the parent is not a MainFragment; that parent is needed for
        // background updates.
        mainFragment = parentFragment as MainFragment

        setupUI()
        setupEventListeners()
    }

    private fun setupUI() {
        val presenter = ListRowPresenter(FocusHighlight.ZOOM_FACTOR_LARGE).apply {
            shadowEnabled = true
            selectEffectEnabled = true
        }

        // Row index 0 is reserved for the filter row, and every row after it is treated as content
        // that loadInitialContent may remove.
        rowsAdapter = ArrayObjectAdapter(presenter)
        adapter = rowsAdapter

        addFilterRow()
    }

    private fun addFilterRow() {
        val filterAdapter = ArrayObjectAdapter(FilterPresenter())

        // Runs asynchronously, so addFilterRow returns before any genre is shown.
        launch {
            try {
                // Get genres from ContentManager
                val genres = contentManager.getTvGenres()
                Log.d(TAG, "Loaded ${genres.size} genres")

                // Create filter items from genres
                genres.forEach { genre ->
                    filterAdapter.add(FilterItem(genre.name, genre.id.toString(), genre.id == currentGenreId))
                }

                // If no genre selected, select the first one
                if (currentGenreId == -1 && genres.isNotEmpty()) {
                    // Items were added in genre order, so the first genre sits at index 0. For
                    // example, genres with ids 18 and 35 and no selection: both are added
                    // unselected, then index 0 is replaced by a selected item and currentGenreId
                    // becomes 18.
                    currentGenreId = genres.first().id
                    filterAdapter.replace(0, FilterItem(genres.first().name, genres.first().id.toString(), true))
                }

                // Add the filter row to the UI
                val headerItem = HeaderItem(FILTER_ROW_ID, "TV Show Categories")
                // Added before loadInitialContent so the filter row takes index 0, which the
                // clearing loop keeps.
                rowsAdapter.add(ListRow(headerItem, filterAdapter))

                // Now load initial content
                loadInitialContent()
            } catch (e: Exception) {
                Log.e(TAG, "Error loading TV genres", e)
                showError("Error loading categories")
            }
        }
    }

    private fun setupEventListeners() {
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            when (item) {
                is FilterItem -> {
                    // Filter item clicked
                    val genreId = item.id.toIntOrNull()
                    // A non-numeric id gives null and the click is ignored; clicking the genre
                    // already shown also does nothing.
                    if (genreId != null && genreId != currentGenreId) {
                        currentGenreId = genreId
                        updateFilterSelection(item.id)
                        loadInitialContent()
                    }
                }
                is Movie -> {
                    // Content item clicked
                    val intent = Intent(activity, TvShowDetailsActivity::class.java).apply {
                        putExtra("Movie", item)
                    }
                    // The card's main image is shared with the details screen under the transition
                    // name "hero"; the cast assumes card views are ImageCardView.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        (itemViewHolder.view as ImageCardView).mainImageView,
                        "hero"
                    ).toBundle()
                    startActivity(intent, options)
                }
            }
        }

        // Load more content when reaching near end of list
        onItemViewSelectedListener = OnItemViewSelectedListener { _, item, _, row ->
            if (item is Movie) {
                mainFragment.updateBackground(item.backgroundImageUrl)

                // If we're in the content row, check if we need to load more
                if (row is ListRow && row.headerItem.id == CONTENT_START_ROW_ID) {
                    val itemAdapter = row.adapter as ArrayObjectAdapter
                    val position = itemAdapter.indexOf(item)
                    // With 20 cards loaded, selecting positions 11 to 19 requests more; repeated
                    // requests are dropped by loadNextPage's guard while one is in flight.
                    if (position > itemAdapter.size() - 10) {
                        loadNextPage(itemAdapter)
                    }
                }
            }
        }
    }

    private fun updateFilterSelection(selectedId: String) {
        // Update the selection state in the filter row
        val filterRow = rowsAdapter.get(0) as? ListRow ?: return
        val filterAdapter = filterRow.adapter as? ArrayObjectAdapter ?: return

        // Replace items to update selection
        for (i in 0 until filterAdapter.size()) {
            val filterItem = filterAdapter.get(i) as? FilterItem ?: continue
            val isSelected = filterItem.isSelected
            val shouldBeSelected = filterItem.id == selectedId

            if (isSelected != shouldBeSelected) {
                // Replaces the item so the adapter reports a change at that position.
                filterAdapter.replace(i, FilterItem(filterItem.title, filterItem.id, shouldBeSelected))
            }
        }

        // Force UI update
        filterAdapter.notifyItemRangeChanged(0, filterAdapter.size())
    }

    private fun loadInitialContent() {
        Log.d(TAG, "Loading initial content for genreId: $currentGenreId")

        // Reset state
        loadJob?.cancel()
        currentPage = 1
        // Reset here because a cancelled request skips clearing the flag in its finally block.
        isLoading = false
        hasMoreContent = true

        // Clear any existing content rows (except filter row)
        while (rowsAdapter.size() > 1) {
            rowsAdapter.removeItems(1, 1)
        }

        val contentAdapter = ArrayObjectAdapter(LargeCardPresenter())

        loadJob = launch {
            try {
                // Look up the current genre's name for the row header
                val genres = contentManager.getTvGenres()
                val currentGenre = genres.find { it.id == currentGenreId }
                val headerText = currentGenre?.name ?: "TV Shows"

                // Create the row
                val header = HeaderItem(CONTENT_START_ROW_ID, headerText)
                rowsAdapter.add(ListRow(header, contentAdapter))

                // Start loading content
                loadNextPage(contentAdapter)
            } catch (e: CancellationException) {
                // Rethrown so a genre switch does not fall into the generic handler and add a row
                // for the cancelled genre.
                throw e
            } catch (e: Exception) {
                // On a failed lookup the row is still added with the default header and the first
                // page is still requested.
                Log.e(TAG, "Error loading genre info", e)
                val header = HeaderItem(CONTENT_START_ROW_ID, "TV Shows")
                rowsAdapter.add(ListRow(header, contentAdapter))
                loadNextPage(contentAdapter)
            }
        }
    }

    private fun loadNextPage(contentAdapter: ArrayObjectAdapter) {
        // Skips when a request is in flight, when an empty page has marked the end, or when no
        // genre is chosen.
        if (isLoading || !hasMoreContent || currentGenreId == -1) {
            Log.d(TAG, "Skipping loadNextPage: loading=$isLoading, hasMore=$hasMoreContent, genreId=$currentGenreId")
            return
        }

        isLoading = true
        Log.d(TAG, "Loading page $currentPage for genre $currentGenreId")

        // Stored in loadJob so a genre switch cancels this page request.
        loadJob = launch {
            try {
                val shows = contentManager.getShowsForGenre(currentGenreId, currentPage)
                Log.d(TAG, "Got ${shows.size} shows for genre $currentGenreId page $currentPage")

                if (shows.isEmpty()) {
                    // An empty page ends paging for this genre until loadInitialContent resets the
                    // flag.
                    hasMoreContent = false
                } else {
                    withContext(Dispatchers.Main) {
                        // Add shows to the adapter
                        contentAdapter.addAll(contentAdapter.size(), shows)
                        // Advanced only after the shows are appended, so a failed page is retried
                        // with the same number.
                        currentPage++
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error loading TV shows", e)
                showError("Error loading shows: ${e.message}")
            } finally {
                // Cleared on success or error, so a failed request does not block later loads. A
                // request cancelled by a genre change leaves the flag to the new genre's load.
                if (isActive) isLoading = false
            }
        }
    }

    /**
     * Adds a row holding one placeholder Movie with id -1 whose title carries the message, under
     * the content row's header id.
     */
    private fun showEmptyState(message: String) {
        try {
            val emptyAdapter = ArrayObjectAdapter(CardPresenter())
            emptyAdapter.add(
                Movie(
                    id = -1,
                    title = message,
                    description = "Please try another category",
                    cardImageUrl = null,
                    backgroundImageUrl = null
                )
            )
            val header = HeaderItem(CONTENT_START_ROW_ID, "TV Shows")
            // Adds the row only while the fragment is attached.
            if (!isDetached && isAdded) { rowsAdapter.add(ListRow(header, emptyAdapter)) }
        } catch (e: Exception) {
            Log.e(TAG, "Error showing empty state", e)
        }
    }

    private fun showError(message: String) {
        // Posts the toast to the UI thread and does nothing when the fragment has no activity.
        activity?.runOnUiThread {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the parent Job, stopping every genre lookup and page request launched from this
        // fragment.
        job.cancel()
    }
}
