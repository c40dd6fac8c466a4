/*
 * Shows a Leanback rows screen of movies: a fixed filter row at the top, then one row per movie
 * category. Each category's list comes from ContentManager on an IO thread and is added to
 * rowsAdapter on the main thread. Clicking a filter card cancels pending loads, removes every
 * content row and loads either all categories or just the chosen one. Clicking a movie card opens
 * DetailsActivity with a shared-image transition, and selecting one asks the parent MainFragment
 * to change the background. All loads run as children of one Job, which is cancelled in onDestroy.
 */
package com.dm.dmplayer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import com.dm.dmplayer.content.ContentManager
import com.dm.dmplayer.model.FilterItem
import com.dm.dmplayer.presenter.FilterPresenter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MovieFragment : RowsSupportFragment(), CoroutineScope {
    private val TAG = "MovieFragment"
    /**
     * Parent of every coroutine launched here. Because the context uses Dispatchers.Main, launched
     * blocks resume on the main thread, which is where rowsAdapter may be changed.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var rowsAdapter: ArrayObjectAdapter
    lateinit var contentManager: ContentManager
    private lateinit var mainFragment: MainFragment

    /**
     * The filter row is always added first and stays at index 0; updateFilterSelection and the row
     * removal in handleFilterSelection both rely on that position.
     */
    private var FILTER_ROW_ID: Long = 0L
    private val TRENDING_ROW_ID = 1L
    private val POPULAR_ROW_ID = 2L
    private val TOP_RATED_ROW_ID = 3L
    private val ACTION_ROW_ID = 4L
    private val COMEDY_ROW_ID = 5L
    private val DRAMA_ROW_ID = 6L
    private val SCIFI_ROW_ID = 7L
    private val HORROR_ROW_ID = 8L
    private val FAMILY_ROW_ID = 9L

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both fields must be set before the listeners or loads use them. The cast fails if this
        // fragment is not hosted inside a MainFragment.
        contentManager = ContentManager(requireContext())
        mainFragment = parentFragment as MainFragment

        // setupUI must run before loadAllCategories, because addContentRow writes to the lateinit
        // rowsAdapter that setupUI creates.
        setupUI()
        setupEventListeners()
        loadAllCategories()
    }

    private fun setupUI() {
        val listRowPresenter = ListRowPresenter().apply {
            shadowEnabled = false
        }

        rowsAdapter = ArrayObjectAdapter(listRowPresenter)
        adapter = rowsAdapter

        addFilterRow()
    }

    private fun addFilterRow() {
        val filterAdapter = ArrayObjectAdapter(FilterPresenter()).apply {
            // Each id must match a branch of the when in handleFilterSelection. "All Categories"
            // starts out selected to match the loadAllCategories call made at startup.
            add(FilterItem("All Categories", "all", true))
            add(FilterItem("Trending Now", "trending", false))
            add(FilterItem("Popular", "popular", false))
            add(FilterItem("Top Rated", "top_rated", false))
            add(FilterItem("Action", "28", false))
            add(FilterItem("Comedy", "35", false))
            add(FilterItem("Drama", "18", false))
            add(FilterItem("Sci-Fi", "878", false))
            add(FilterItem("Horror", "27", false))
            add(FilterItem("Family", "10751", false))
        }

        val filterHeader = HeaderItem(FILTER_ROW_ID, "Movie Categories")
        rowsAdapter.add(ListRow(filterHeader, filterAdapter))
    }

    private fun setupEventListeners() {
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, _, _ ->
            when (item) {
                is FilterItem -> handleFilterSelection(item)
                is Movie -> {
                    // putExtra accepts the item only because Movie is Parcelable or Serializable.
                    val intent = Intent(activity, DetailsActivity::class.java).apply {
                        putExtra("Movie", item)
                    }
                    // The cast assumes movie cards are ImageCardView. Its image is paired with the
                    // view that carries the transition name "hero" on the receiving screen.
                    val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        (itemViewHolder.view as ImageCardView).mainImageView,
                        "hero"
                    ).toBundle()
                    startActivity(intent, bundle)
                }
            }
        }

        // Non-movie items and movies with a null or empty backgroundImageUrl leave the background
        // unchanged, so the !! below cannot see null.
        onItemViewSelectedListener =
            OnItemViewSelectedListener { _, item: Any?, _, _ ->
                (item as? Movie)?.takeIf { !it.backgroundImageUrl.isNullOrEmpty() }
                    ?.let { mainFragment.updateBackground(it.backgroundImageUrl!!) }
            }
    }

    private fun loadAllCategories() {
        launch {
            try {
                // All nine fetches start at once on IO threads. The awaits below run in a fixed
                // order, so rows appear in this order whatever order the fetches finish in.
                val trending =
                    async(Dispatchers.IO) { contentManager.getMoviesByCategory(ContentManager.MovieCategory.TRENDING) }
                val popular =
                    async(Dispatchers.IO) { contentManager.getMoviesByCategory(ContentManager.MovieCategory.POPULAR) }
                val topRated =
                    async(Dispatchers.IO) { contentManager.getMoviesByCategory(ContentManager.MovieCategory.TOP_RATED) }
                val action =
                    async(Dispatchers.IO) { contentManager.getMoviesByCategory(ContentManager.MovieCategory.ACTION) }
                val comedy =
                    async(Dispatchers.IO) { contentManager.getMoviesByCategory(ContentManager.MovieCategory.COMEDY) }
                val drama =
                    async(Dispatchers.IO) { contentManager.getMoviesByCategory(ContentManager.MovieCategory.DRAMA) }
                val sciFi =
                    async(Dispatchers.IO) { contentManager.getMoviesByCategory(ContentManager.MovieCategory.SCIFI) }
                val horror =
                    async(Dispatchers.IO) { contentManager.getMoviesByCategory(ContentManager.MovieCategory.HORROR) }
                val family =
                    async(Dispatchers.IO) { contentManager.getMoviesByCategory(ContentManager.MovieCategory.FAMILY) }

                // Add all rows
                addContentRow(TRENDING_ROW_ID, "Trending Now", trending.await())
                addContentRow(POPULAR_ROW_ID, "Popular", popular.await())
                addContentRow(TOP_RATED_ROW_ID, "Top Rated", topRated.await())
                addContentRow(ACTION_ROW_ID, "Action", action.await())
                addContentRow(COMEDY_ROW_ID, "Comedy", comedy.await())
                addContentRow(DRAMA_ROW_ID, "Drama", drama.await())
                addContentRow(SCIFI_ROW_ID, "Sci-Fi", sciFi.await())
                addContentRow(HORROR_ROW_ID, "Horror", horror.await())
                addContentRow(FAMILY_ROW_ID, "Family", family.await())

            } catch (e: CancellationException) {
                // Rethrown so that a load cancelled by a filter change or by onDestroy ends
                // quietly, without the error toast.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error loading categories", e)
                Toast.makeText(context, "Error loading movies", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun addContentRow(rowId: Long, header: String, movies: List<Movie>) {
        // A category with no movies gets no row at all, rather than an empty header.
        if (movies.isNotEmpty()) {
            val adapter = ArrayObjectAdapter(CardPresenter()).apply {
                movies.forEach { add(it) }
            }
            val headerItem = HeaderItem(rowId, header)
            rowsAdapter.add(ListRow(headerItem, adapter))
        }
    }

    private fun handleFilterSelection(filter: FilterItem) {
        // Clicking the filter that is already selected does nothing, so its rows are not reloaded.
        if (filter.isSelected) return

        updateFilterSelection(filter)
        // The chosen filter's rows replace the shown ones: loads still running for the previous
        // filter are cancelled and every row after the filter row is removed.
        job.cancelChildren()
        // Counts from index 1 so the filter row is kept. For example, with the filter row plus
        // nine category rows, size() is 10 and items 1 to 9 are removed. With only the filter row,
        // the count is 0.
        rowsAdapter.removeItems(1, rowsAdapter.size() - 1)

        // An id with no matching branch leaves the screen with only the filter row.
        when (filter.id) {
            "all" -> loadAllCategories()
            "trending" -> loadCategory(
                ContentManager.MovieCategory.TRENDING,
                TRENDING_ROW_ID,
                "Trending Now"
            )

            "popular" -> loadCategory(ContentManager.MovieCategory.POPULAR, POPULAR_ROW_ID, "Popular")
            "top_rated" -> loadCategory(
                ContentManager.MovieCategory.TOP_RATED,
                TOP_RATED_ROW_ID,
                "Top Rated"
            )

            "28" -> loadCategory(ContentManager.MovieCategory.ACTION, ACTION_ROW_ID, "Action")
            "35" -> loadCategory(ContentManager.MovieCategory.COMEDY, COMEDY_ROW_ID, "Comedy")
            "18" -> loadCategory(ContentManager.MovieCategory.DRAMA, DRAMA_ROW_ID, "Drama")
            "878" -> loadCategory(ContentManager.MovieCategory.SCIFI, SCIFI_ROW_ID, "Sci-Fi")
            "27" -> loadCategory(ContentManager.MovieCategory.HORROR, HORROR_ROW_ID, "Horror")
            "10751" -> loadCategory(ContentManager.MovieCategory.FAMILY, FAMILY_ROW_ID, "Family")
        }
    }

    private fun loadCategory(category: ContentManager.MovieCategory, rowId: Long, header: String) {
        launch {
            try {
                // The fetch runs on IO, and execution returns to Main before addContentRow touches
                // the adapter.
                val movies = withContext(Dispatchers.IO) {
                    contentManager.getMoviesByCategory(category)
                }
                addContentRow(rowId, header, movies)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error loading category: $category", e)
                Toast.makeText(context, "Error loading movies", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateFilterSelection(selectedFilter: FilterItem) {
        // Assumes the row at index 0 is the filter row built in addFilterRow.
        val filterRow = rowsAdapter[0] as ListRow
        val filterAdapter = filterRow.adapter as ArrayObjectAdapter
        // Each item is swapped for a copy rather than changed in place, so the adapter reports the
        // change and the presenter rebinds the card. For example, picking Comedy (id "35") makes
        // that copy selected and all other copies, including "All Categories", unselected.
        filterAdapter.unmodifiableList<FilterItem>().forEach { filter ->
            filterAdapter.replace(
                filterAdapter.indexOf(filter),
                filter.copy(isSelected = filter.id == selectedFilter.id)
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every load still running, so none of them adds rows after the fragment is
        // destroyed. The scope cannot start new work after this.
        job.cancel()
    }
}
