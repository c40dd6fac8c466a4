/*
 * Shows a leanback rows screen, hosted in a browse fragment, with a genre filter row above a paged
 * row of movie cards. onCreate builds the rows adapter, installs the click and selection listeners
 * and starts a load, while the genre list arrives asynchronously and, if no genre is chosen yet,
 * picks the first and reloads. Row 0 is the filter row, and each load replaces every row after it
 * with a fresh Movies row whose pages are appended as selection nears its end. Paging state is
 * shared by loadInitialContent, loadNextPage and the selection listener, and all coroutines run on
 * the main dispatcher under one job.
 */
package com.dm.dmplayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import androidx.leanback.widget.VerticalGridView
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

class MoviesByCategoryFragment : RowsSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider, CoroutineScope {

    private val TAG = "MoviesByCategoryFragment"
    private lateinit var contentManager: ContentManager
    private lateinit var mainFragment: MainFragment
    /**
     * Lets the parent BrowseSupportFragment host this fragment as its main content.
     */
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter<MoviesByCategoryFragment>(this)

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = mainFragmentAdapter

    /**
     * Parent of every launch here, so cancelling it in onDestroy stops genre and page requests
     * together.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Lets the selection listener tell the Movies row from the filter row, which uses
     * FILTER_ROW_ID 0.
     */
    private val CONTENT_ROW_ID = 1L
    /**
     * Only onCategorySelected reads this; page requests are keyed by currentGenreId.
     */
    private var currentCategory: ContentManager.MovieCategory = ContentManager.MovieCategory.TRENDING
    /**
     * -1 means no genre is chosen yet, and loadNextPage refuses to load while it holds.
     */
    private var currentGenreId: Int = -1
    private lateinit var rowsAdapter: ArrayObjectAdapter
    private var currentPage = 1
    private var hasMoreContent = true
    private var isLoading = false
    private var pageJob: Job? = null
    private var FILTER_ROW_ID = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        contentManager = ContentManager(requireContext())
        // The fragment must be nested in a MainFragment; the cast throws otherwise.
        mainFragment = parentFragment as MainFragment
        setupUI()
        setupEventListeners()
        // On this first call the genre is still -1, so an empty Movies row is added and nothing is
        // fetched until genres arrive.
        loadInitialContent()
    }

    private fun setupUI() {
        var listRowPresenter = ListRowPresenter(FocusHighlight.ZOOM_FACTOR_LARGE)
        listRowPresenter.shadowEnabled = true
        listRowPresenter.selectEffectEnabled = true

        rowsAdapter = ArrayObjectAdapter(listRowPresenter)
        adapter = rowsAdapter
        addFilterRow()
    }

    private fun addFilterRow() {
        val filterAdapter = ArrayObjectAdapter(FilterPresenter())

        // Runs on the main dispatcher after the header row below is added, so the filter row sits
        // at index 0 before the genres fill it.
        launch {
            try {
                val genres = contentManager.getMovieGenres()
                if (genres.isNotEmpty()) {
                    genres.forEach { genre ->
                        filterAdapter.add(
                            FilterItem(
                                title = genre.name,
                                id = genre.id.toString(),
                                isSelected = genre.id == currentGenreId
                            )
                        )
                    }

                    filterAdapter.unmodifiableList<FilterItem>()
                    // Set initial genre if not set
                    if (currentGenreId == -1) {
                        // The first genre becomes the default, and its entry at index 0 is
                        // replaced to show it selected.
                        currentGenreId = genres.first().id
                        filterAdapter.replace(
                            0,
                            FilterItem(genres.first().name, genres.first().id.toString(), true)
                        )
                        // Rebuilds the Movies row now that a genre exists to fetch.
                        loadInitialContent()

                        // Use a small delay to ensure the UI is fully updated before focusing
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The fragment may have been detached during the 300 ms delay, so
                            // focus is requested only while it is still added.
                            if (isAdded) {
                                val listView =
                                    view?.findViewById<VerticalGridView>(androidx.leanback.R.id.container_list)
                                listView?.requestFocus()
                            }
                        }, 300)
                    }
                }
            } catch (e: Exception) {
                // On failure the filter row stays empty and the genre stays -1, so no movies are
                // loaded.
                Log.e(TAG, "Error loading genres", e)
            }
        }

        val headerItem = HeaderItem(FILTER_ROW_ID, "Movie Categories")
        rowsAdapter.add(ListRow(headerItem, filterAdapter))
    }

    private fun loadInitialContent() {
        // A page still loading for the previous genre is cancelled, so it cannot change the new
        // genre's paging state.
        pageJob?.cancel()
        currentPage = 1
        isLoading = false
        hasMoreContent = true

        // Keeps the filter row at index 0; with two rows, removeItems(1, 1) drops only the old
        // Movies row.
        if (rowsAdapter.size() > 1) {
            rowsAdapter.removeItems(1, rowsAdapter.size() - 1)
        }

        val contentAdapter = ArrayObjectAdapter(LargeCardPresenter())
        val header = HeaderItem(CONTENT_ROW_ID, "Movies")
        rowsAdapter.add(ListRow(header, contentAdapter))

        loadNextPage(contentAdapter)
    }

    private fun loadNextPage(contentAdapter: ArrayObjectAdapter) {
        // Stops overlapping requests, requests past the last page and requests before a genre is
        // chosen.
        if (isLoading || !hasMoreContent || currentGenreId == -1) return

        isLoading = true
        // Kept so loadInitialContent can cancel this request when the genre changes.
        pageJob = launch {
            try {
                val movies = contentManager.getMoviesForGenre(currentGenreId, currentPage)

                // An empty page marks the end, and currentPage advances only when a page added
                // movies.
                if (movies.isEmpty()) {
                    hasMoreContent = false
                } else {
                    contentAdapter.addAll(contentAdapter.size(), movies)
                    currentPage++
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled request is neither logged nor shown as an error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error loading movies", e)
                // The activity can be null once the fragment is detached, so the toast is skipped
                // then.
                activity?.let {
                    Toast.makeText(it, "Error loading movies", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on failure too, so paging can resume after an error. A cancelled request
                // leaves the flag to the load that replaced it.
                if (isActive) isLoading = false
            }
        }
    }

    private fun setupEventListeners() {
        onItemViewClickedListener =
            OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
                when (item) {
                    is FilterItem -> handleFilterSelection(item)
                    is Movie -> {
                        val intent = Intent(activity, DetailsActivity::class.java).apply {
                            putExtra("Movie", item)
                        }
                        // Animates the card's main image into the details screen under the shared
                        // name "hero"; the cast assumes movie cards are ImageCardViews.
                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            requireActivity(),
                            (itemViewHolder.view as ImageCardView).mainImageView,
                            "hero"
                        )
                        startActivity(intent, options.toBundle())
                    }
                }
            }

        onItemViewSelectedListener =
            OnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
                if (item is Movie) {
                    // Prefers the background image and falls back to the card image.
                    mainFragment.updateBackground(item.backgroundImageUrl ?: item.cardImageUrl)

                    if (row is ListRow && row.headerItem.id == CONTENT_ROW_ID) {
                        val contentAdapter = row.adapter as ArrayObjectAdapter
                        val position = contentAdapter.indexOf(item)
                        // Prefetches near the end: with 20 movies, selecting positions 11 through
                        // 19 requests the next page, and the guards in loadNextPage keep repeated
                        // selections from loading twice.
                        if (position > contentAdapter.size() - 10) {
                            loadNextPage(contentAdapter)
                        }
                    }
                }
            }
    }

    private fun handleFilterSelection(filterItem: FilterItem) {
        // A filter id that is not a number is ignored.
        val newGenreId = filterItem.id.toIntOrNull() ?: return
        if (newGenreId == currentGenreId) return // No change

        val filterRow = rowsAdapter.get(0) as ListRow
        val filterAdapter = filterRow.adapter as ArrayObjectAdapter

        // Update selection state
        for (item in filterAdapter.unmodifiableList<FilterItem>().toList()) {
            val index = filterAdapter.indexOf(item)
            if (index >= 0) {
                // Marks only the clicked genre selected and clears every other entry.
                filterAdapter.replace(
                    index,
                    item.copy(
                    isSelected = item.id == filterItem.id)
                )
            }
        }

        // Set before the reload because loadNextPage reads currentGenreId.
        currentGenreId = newGenreId
        loadInitialContent()
    }

    fun onCategorySelected(categoryId: String) {
        // An id matching no MovieCategory is ignored, as is reselecting the current one.
        val newCategory = ContentManager.MovieCategory.values()
            .firstOrNull { it.id == categoryId } ?: return

        if (newCategory == currentCategory) return

        currentCategory = newCategory
        loadInitialContent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine launched here, including any page still in flight.
        job.cancel()
    }
}
