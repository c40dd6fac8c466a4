/*
 * Builds a home screen of horizontal card rows inside a Leanback browse layout. When the activity
 * is created, it sets up the content and watchlist managers and finds the parent MainFragment. It
 * then installs a row presenter and listeners, and starts one coroutine that fetches every row's
 * list in parallel off the main thread. The coroutine adds the non-empty rows to rowsAdapter in a
 * fixed order. Selection changes go through a debounced Runnable on a main-thread handler, which
 * asks the parent to swap the background image; clicks on a Movie open DetailsActivity, with a
 * shared-element transition when a suitable image view is found.
 */
package com.dm.dmplayer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.lifecycle.lifecycleScope
import com.dm.dmplayer.content.ContentManager
import com.dm.dmplayer.util.WatchlistManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Implementing MainFragmentAdapterProvider lets a BrowseSupportFragment host obtain
 * mainFragmentAdapter and show this fragment as its main content.
 */
class HomeFragment : RowsSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val TAG = "HomeFragment"
    /**
     * Holds one ListRow per visible row; setupUI assigns it, and it must exist before loadContent
     * adds rows, which the call order in onActivityCreated ensures.
     */
    private lateinit var rowsAdapter: ArrayObjectAdapter
    /**
     * Both managers are lateinit, so reading them before onActivityCreated runs throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var contentManager: ContentManager
    internal lateinit var watchlistManager: WatchlistManager
    /**
     * Parent that owns the background image; it stays null when the parent is not a MainFragment,
     * and every use goes through ?. so background updates are then skipped.
     */
    private var mainFragment: MainFragment? = null
    /**
     * Bound to the main looper, so the debounced runnable always runs on the UI thread, the same
     * thread as the selection listener that posts it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds the selection must rest on one item before the background changes.
     */
    private var backgroundUpdateDelay = 300L
    /**
     * Set by the selection listener and cleared by backgroundUpdateRunnable once the background
     * has been applied.
     */
    private var pendingBackgroundUpdate = false
    private var lastSelectedMovie: Movie? = null

    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)

    /**
     * Returns the same adapter instance on every call; it is created once, with this fragment,
     * when the fragment is constructed.
     */
    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return mainFragmentAdapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "HomeFragment created")

        contentManager = ContentManager(requireContext())
        watchlistManager = WatchlistManager(requireContext())

        try {
            // as? yields null rather than throwing when there is no parent or the parent is of
            // another type.
            mainFragment = parentFragment as? MainFragment
            if (mainFragment == null) {
                Log.w(TAG, "Parent fragment is not MainFragment, this might be a standalone HomeFragment")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error casting parent fragment to MainFragment", e)
            mainFragment = null
        }

        // setupUI must run before loadContent because the loaded rows are added to the rowsAdapter
        // it creates.
        setupUI()
        setupEventListeners()

        loadContent()
    }

    private fun setupUI() {
        val rowPresenter = ListRowPresenter().apply {
            setShadowEnabled(true)
            setSelectEffectEnabled(true)
            // setRowHeight takes a pixel value, so 520 is not scaled for screen density.
            setRowHeight(520)
        }

        rowsAdapter = ArrayObjectAdapter(rowPresenter)
        // adapter is the RowsSupportFragment property; assigning rowsAdapter here means later add
        // and clear calls change the displayed rows directly.
        adapter = rowsAdapter

        // Builds an android.resource URI string that points at the bundled drawable by package
        // name and resource id, passed as a string just like the movie image URLs.
        val backgroundDrawable = "android.resource://${context?.packageName}/${R.drawable.home_background}"
        mainFragment?.updateBackground(backgroundDrawable)
    }

    private fun setupEventListeners() {
        // Debounce background changes while the selection moves
        onItemViewSelectedListener = OnItemViewSelectedListener { _, item, _, _ ->
            if (item is Movie) {
                // Cancelling the queued run first means only the last selection within
                // backgroundUpdateDelay reaches the background; moving across three cards 100 ms
                // apart posts twice, cancels twice, and updates once, 300 ms after the third.
                handler.removeCallbacks(backgroundUpdateRunnable)
                lastSelectedMovie = item
                pendingBackgroundUpdate = true
                handler.postDelayed(backgroundUpdateRunnable, backgroundUpdateDelay)
            }
        }

        // Only Movie items react; clicks on any other item type match no branch of the when and do
        // nothing.
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, _, _ ->
            when (item) {
                is Movie -> {
                    val intent = Intent(activity, DetailsActivity::class.java)
                    // DetailsActivity has to read the item back under the same "Movie" key.
                    intent.putExtra("Movie", item)

                    // Picks the shared-element source: the card's main image for an ImageCardView,
                    // otherwise a view with id featured_image inside the item; "hero" is the
                    // transition name the destination uses for that element.
                    val options = when (val view = itemViewHolder.view) {
                        is ImageCardView -> {
                            ActivityOptionsCompat.makeSceneTransitionAnimation(
                                requireActivity(),
                                view.mainImageView,
                                "hero"
                            )
                        }
                        else -> {
                            val imageView = view.findViewById<ImageView>(R.id.featured_image)
                            if (imageView != null) {
                                ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    requireActivity(),
                                    imageView,
                                    "hero"
                                )
                            } else {
                                // Without a matching image view there is no scene transition, and
                                // the activity starts with its default animation.
                                null
                            }
                        }
                    }

                    if (options != null) {
                        startActivity(intent, options.toBundle())
                    } else {
                        startActivity(intent)
                    }
                }
            }
        }
    }

    private fun playYouTubeVideo(videoUrl: String?) {
        if (videoUrl.isNullOrEmpty()) return

        try {
            // Extract the video id from the supported URL forms, or take a bare id as is
            val videoId = when {
                videoUrl.contains("youtu.be/") -> videoUrl.substringAfterLast("youtu.be/").substringBefore("?")
                videoUrl.contains("youtube.com/watch") -> videoUrl.substringAfter("v=").substringBefore("&")
                videoUrl.contains("youtube.com/embed/") -> videoUrl.substringAfter("embed/").substringBefore("?")
                !videoUrl.contains("/") -> videoUrl
                else -> null
            }

            if (videoId != null) {
                val youtubeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId"))
                if (youtubeIntent.resolveActivity(requireActivity().packageManager) != null) {
                    startActivity(youtubeIntent)
                } else {
                    val webIntent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=$videoId"))
                    startActivity(webIntent)
                }
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
                startActivity(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error playing YouTube video", e)
            Toast.makeText(context, "Could not play video: ${e.message}",
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Prefers the background image URL and falls back to the card image; when both are null or
     * empty, the current background stays as it is.
     */
    private fun updateBackground(movie: Movie) {
        if (!movie.backgroundImageUrl.isNullOrEmpty()) {
            mainFragment?.updateBackground(movie.backgroundImageUrl)
        } else if (!movie.cardImageUrl.isNullOrEmpty()) {
            mainFragment?.updateBackground(movie.cardImageUrl)
        }
    }

    /**
     * Checking the flag first makes a run with nothing new do nothing; the null check just before
     * makes the !! hold, since both fields are only touched on the main thread.
     */
    private val backgroundUpdateRunnable = Runnable {
        if (pendingBackgroundUpdate && lastSelectedMovie != null) {
            updateBackground(lastSelectedMovie!!)
            pendingBackgroundUpdate = false
        }
    }

    private fun loadContent() {
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed; code after each await resumes on the main dispatcher, so rowsAdapter and
        // Toast are used on the UI thread.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // All rows are fetched in parallel on the IO dispatcher
                val watchlistDeferred = async(Dispatchers.IO) { loadWatchlist() }

                val trendingMoviesDeferred = async(Dispatchers.IO) { loadTrendingMovies() }
                val popularMoviesDeferred = async(Dispatchers.IO) { loadPopularMovies() }
                val topRatedMoviesDeferred = async(Dispatchers.IO) { loadTopRatedMovies() }
                val actionMoviesDeferred = async(Dispatchers.IO) { loadActionMovies(this@HomeFragment) }
                val comedyMoviesDeferred = async(Dispatchers.IO) { loadComedyMovies(this@HomeFragment) }
                val dramaMoviesDeferred = async(Dispatchers.IO) { loadDramaMovies(this@HomeFragment) }
                val scifiMoviesDeferred = async(Dispatchers.IO) { loadSciFiMovies() }
                val horrorMoviesDeferred = async(Dispatchers.IO) { loadHorrorMovies(this@HomeFragment) }
                val familyMoviesDeferred = async(Dispatchers.IO) { loadFamilyMovies(this@HomeFragment) }

                val trendingShowsDeferred = async(Dispatchers.IO) { loadTrendingShows() }
                val popularShowsDeferred = async(Dispatchers.IO) { loadPopularShows() }
                val topRatedShowsDeferred = async(Dispatchers.IO) { loadTopRatedShows() }
                val actionShowsDeferred = async(Dispatchers.IO) { loadActionShows(this@HomeFragment) }
                val comedyShowsDeferred = async(Dispatchers.IO) { loadComedyShows(this@HomeFragment) }
                val dramaShowsDeferred = async(Dispatchers.IO) { loadDramaShows(this@HomeFragment) }
                val scifiShowsDeferred = async(Dispatchers.IO) { loadSciFiShows() }

                // Awaiting in sequence does not make the work run one after another, because all
                // seventeen jobs have already started; the total wait is about that of the slowest
                // loader.
                val continueWatching = watchlistDeferred.await()

                val trendingMovies = trendingMoviesDeferred.await()
                val popularMovies = popularMoviesDeferred.await()
                val topRatedMovies = topRatedMoviesDeferred.await()
                val actionMovies = actionMoviesDeferred.await()
                val comedyMovies = comedyMoviesDeferred.await()
                val dramaMovies = dramaMoviesDeferred.await()
                val scifiMovies = scifiMoviesDeferred.await()
                val horrorMovies = horrorMoviesDeferred.await()
                val familyMovies = familyMoviesDeferred.await()

                val trendingShows = trendingShowsDeferred.await()
                val popularShows = popularShowsDeferred.await()
                val topRatedShows = topRatedShowsDeferred.await()
                val actionShows = actionShowsDeferred.await()
                val comedyShows = comedyShowsDeferred.await()
                val dramaShows = dramaShowsDeferred.await()
                val scifiShows = scifiShowsDeferred.await()

                // Clearing first keeps a repeated load from stacking a second copy of each row;
                // clear and add run only after every await returns, so a failed load leaves the
                // current rows untouched.
                if (rowsAdapter.size() > 0) {
                    rowsAdapter.clear()
                }

                // rowId advances only when a row is actually added, so header ids stay contiguous
                // from 0; with an empty watchlist and no trending movies, Trending TV Shows gets
                // id 0.
                var rowId = 0L
                if (continueWatching.isNotEmpty()) {
                    addContinueWatchingRow(continueWatching, rowId++)
                }

                // The order of these calls, not the order of the loads, decides the on-screen row
                // order, and the outer isNotEmpty test is what stops rowId++ from skipping an id
                // for an empty list.
                if (trendingMovies.isNotEmpty()) addContentRow("Trending Movies", trendingMovies, rowId++)
                if (trendingShows.isNotEmpty()) addContentRow("Trending TV Shows", trendingShows, rowId++)
                if (popularMovies.isNotEmpty()) addContentRow("Popular Movies", popularMovies, rowId++)
                if (actionMovies.isNotEmpty()) addContentRow("Action Movies", actionMovies, rowId++)
                if (comedyMovies.isNotEmpty()) addContentRow("Comedy Movies", comedyMovies, rowId++)
                if (popularShows.isNotEmpty()) addContentRow("Popular TV Shows", popularShows, rowId++)
                if (dramaMovies.isNotEmpty()) addContentRow("Drama Movies", dramaMovies, rowId++)
                if (scifiMovies.isNotEmpty()) addContentRow("Sci-Fi Movies", scifiMovies, rowId++)
                if (actionShows.isNotEmpty()) addContentRow("Action & Adventure Shows", actionShows, rowId++)
                if (comedyShows.isNotEmpty()) addContentRow("Comedy Shows", comedyShows, rowId++)
                if (horrorMovies.isNotEmpty()) addContentRow("Horror Movies", horrorMovies, rowId++)
                if (dramaShows.isNotEmpty()) addContentRow("Drama Shows", dramaShows, rowId++)
                if (scifiShows.isNotEmpty()) addContentRow("Sci-Fi & Fantasy Shows", scifiShows, rowId++)
                if (familyMovies.isNotEmpty()) addContentRow("Family Movies", familyMovies, rowId++)
                if (topRatedMovies.isNotEmpty()) addContentRow("Top Rated Movies", topRatedMovies, rowId++)
                if (topRatedShows.isNotEmpty()) addContentRow("Top Rated TV Shows", topRatedShows, rowId++)

                if (continueWatching.isNotEmpty()) {
                    // The watchlist row is built from the same list as Continue Watching and sits
                    // last, taking rowId without incrementing it because no row follows.
                    addWatchlistRow(continueWatching, rowId)
                }

            } catch (e: CancellationException) {
                // Rethrown so that cancellation, such as when the view is destroyed, ends the
                // coroutine instead of being logged and shown as a load error by the general catch
                // below.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error loading home content", e)
                Toast.makeText(context, "Error loading content", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Adds one titled row holding at most the first 20 items in list order; an empty list adds
     * nothing.
     */
    private fun addContentRow(title: String, items: List<Movie>, rowId: Long) {
        if (items.isEmpty()) return

        // Each row gets its own ArrayObjectAdapter, so rows hold independent card lists, all drawn
        // by CardPresenter.
        val listRowAdapter = ArrayObjectAdapter(CardPresenter())
        items.take(20).forEach { listRowAdapter.add(it) }

        val header = HeaderItem(rowId, title)
        rowsAdapter.add(ListRow(header, listRowAdapter))
    }

    /**
     * Caps this row at 15 cards, fewer than the 20 used by the other rows.
     */
    private fun addContinueWatchingRow(watchlist: List<Movie>, rowId: Long) {
        if (watchlist.isEmpty()) return

        val continueWatchingAdapter = ArrayObjectAdapter(CardPresenter())
        watchlist.take(15).forEach { continueWatchingAdapter.add(it) }

        val header = HeaderItem(rowId, "Continue Watching")
        rowsAdapter.add(ListRow(header, continueWatchingAdapter))
    }

    /**
     * Unlike the other builders, this one has no empty check, so the caller's isNotEmpty test
     * keeps an empty row off the screen; from an 18-item list it shows all 18, while Continue
     * Watching shows 15.
     */
    private fun addWatchlistRow(watchlist: List<Movie>, rowId: Long) {
        val watchlistAdapter = ArrayObjectAdapter(CardPresenter())
        watchlist.take(20).forEach { watchlistAdapter.add(it) }

        val header = HeaderItem(rowId, "My Watchlist")
        rowsAdapter.add(ListRow(header, watchlistAdapter))
    }
}
