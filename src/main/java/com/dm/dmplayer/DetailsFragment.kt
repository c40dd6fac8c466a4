/*
 * Shows a details screen for one Movie taken from the hosting activity's intent. It uses
 * Leanback's details fragment: a full-width overview row with artwork and action buttons, followed
 * by related-content rows that are appended as network results arrive. onCreate reads the movie
 * and hands "tv" items to a separate activity. Otherwise it builds the presenter selector and
 * adapter, then the overview row, attaches the background manager and starts the detail fetch.
 * That fetch replaces the movie field, rebinds row 0, and then chains the trailer and
 * recommendation lookups. Action clicks go to playback, the trailer viewer or a watchlist toggle
 * that rebuilds the buttons with a flipped label.
 */
package com.dm.dmplayer

import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.dm.dmplayer.api.NetworkModule
import com.dm.dmplayer.service.TmdbDetailsService
import com.dm.dmplayer.util.WatchlistManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailsFragment : DetailsSupportFragment() {

    private val TAG = "DetailsFragment"

    private lateinit var mPresenterSelector: ClassPresenterSelector
    private lateinit var mAdapter: ArrayObjectAdapter
    /**
     * Set once in onCreate and possibly replaced by the fetched details, so every later action,
     * trailer lookup and recommendation request reads the newest copy.
     */
    private lateinit var movie: Movie
    private lateinit var backgroundManager: BackgroundManager
    private var defaultBackground: Drawable? = null
    private lateinit var metrics: DisplayMetrics
    private lateinit var detailsService: TmdbDetailsService
    /**
     * Trailer cache: null until loadTrailer or a tap in playTrailer stores a lookup result.
     */
    private var trailerUrl: String? = null
    /**
     * onCreate can throw or redirect before setupBackgroundManager runs, leaving backgroundManager
     * unassigned. onDestroy checks this flag so it never reads that uninitialised lateinit.
     */
    private var backgroundInitialized = false
    private var watchlistManager: WatchlistManager? = null
    /**
     * Mirrors the stored watchlist state for this movie. It picks the watchlist button label and
     * is flipped only after a successful add or remove.
     */
    private var isInWatchlist = false

    companion object {
        const val MOVIE = "Movie"
        const val SHARED_ELEMENT_NAME = "hero"

        /**
         * Numeric ids given to the Action buttons; the click listener in setupDetailsOverview
         * dispatches on these values.
         */
        private const val ACTION_WATCH_TRAILER = 1L
        private const val ACTION_RENT = 2L
        private const val ACTION_BUY = 3L
        private const val ACTION_WATCHLIST = 4L
        private const val ACTION_WATCH = 5L
        private const val ACTION_TRAILER = 6L
        private const val ACTION_ADD_WATCHLIST = 7L
        private const val ACTION_WATCH_LIVE = 8L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // A missing extra comes back as null, so the type check below rejects both a missing
            // extra and one of the wrong type. Either case throws into the catch, which logs and
            // shows a toast.
            val obj = requireActivity().intent.getSerializableExtra(MOVIE)

            if (obj !is Movie) {
                throw IllegalArgumentException("Missing required movie data")
            }

            movie = obj
            Log.d(TAG, "Showing details for movie: ${movie.title}, ID: ${movie.id}")
            // TV items leave before any setup, so the service, watchlist manager and adapter are
            // never created for them.
            if (movie.mediaType == "tv") {
                redirectToTvShowDetails()
                return
            }

            detailsService = TmdbDetailsService(requireContext())
            watchlistManager = WatchlistManager(requireContext())
            // With no manager the flag defaults to false, so the button offers "add".
            isInWatchlist = watchlistManager?.isInWatchlist(movie) ?: false

            // Order matters: setupDetailsOverview needs mAdapter and mPresenterSelector, and
            // updateBackground, called from loadMovieDetails, needs metrics from
            // setupBackgroundManager.
            setupAdapter()
            setupDetailsOverview()
            setupBackgroundManager()
            loadMovieDetails()

            onItemViewClickedListener = ItemViewClickedListener()

        } catch (e: Exception) {
            // On any failure the fragment stays without rows and only logs and shows a toast.
            Log.e(TAG, "Error during fragment initialization", e)
            Toast.makeText(requireContext(), "Error loading details", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupAdapter() {
        val detailsPresenter = DetailsDescriptionPresenter()
        val rowPresenter = FullWidthDetailsOverviewRowPresenter(detailsPresenter)

        rowPresenter.backgroundColor = ContextCompat.getColor(requireContext(), R.color.detail_background)
        rowPresenter.setActionsBackgroundColor(ContextCompat.getColor(requireContext(), R.color.detail_background))

        val helper = FullWidthDetailsOverviewSharedElementHelper()
        // The name must match the one ItemViewClickedListener passes to
        // makeSceneTransitionAnimation, so a tapped card image animates into this row's artwork.
        helper.setSharedElementEnterTransition(requireActivity(), SHARED_ELEMENT_NAME)
        rowPresenter.setListener(helper)
        rowPresenter.isParticipatingEntranceTransition = false

        mPresenterSelector = ClassPresenterSelector()
        // The selector picks presenters by row class: the single overview row, and the ListRows
        // that the recommendation loaders append later.
        mPresenterSelector.addClassPresenter(DetailsOverviewRow::class.java, rowPresenter)
        mPresenterSelector.addClassPresenter(ListRow::class.java, ListRowPresenter())

        mAdapter = ArrayObjectAdapter(mPresenterSelector)
        adapter = mAdapter
    }

    private fun setupDetailsOverview() {
        val detailsOverview = DetailsOverviewRow(movie)
        val width = resources.getDimensionPixelSize(R.dimen.details_image_width)
        val height = resources.getDimensionPixelSize(R.dimen.details_image_height)

        // The card image is requested at the fixed details dimensions. The overview image and the
        // entrance transition are both set only from onResourceReady.
        Glide.with(requireContext())
            .load(movie.cardImageUrl)
            .centerCrop()
            .error(ContextCompat.getDrawable(requireContext(), R.drawable.movie))
            .into(object : SimpleTarget<Drawable>(width, height) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    detailsOverview.imageDrawable = resource
                    startEntranceTransition()
                }
            })

        val actions = ArrayObjectAdapter()

        // Live items get a single watch button; everything else gets watch plus trailer. The
        // watchlist button is added in both cases.
        if (movie.mediaType == "live") {
            actions.add(Action(ACTION_WATCH_LIVE, "Watch Live", ""))
        } else {
            actions.add(Action(ACTION_WATCH, "Watch Now", ""))
            actions.add(Action(ACTION_TRAILER, "Play Trailer", ""))
        }

        // The label reflects isInWatchlist as read in onCreate; handleWatchlistAction rebuilds
        // this list when the state flips.
        val watchlistTitle = if (isInWatchlist) {
            getString(R.string.remove_from_watchlist)
        } else {
            getString(R.string.add_to_watchlist)
        }
        actions.add(Action(ACTION_WATCHLIST, watchlistTitle, ""))

        detailsOverview.actionsAdapter = actions
        mAdapter.add(detailsOverview)

        // The cast holds because setupAdapter registered a FullWidthDetailsOverviewRowPresenter
        // for DetailsOverviewRow.
        val detailsPresenter = mPresenterSelector.getPresenter(detailsOverview) as FullWidthDetailsOverviewRowPresenter
        detailsPresenter.setOnActionClickedListener { action ->
            when {
                // Both watch ids start PlaybackActivity with the current movie, which after a
                // successful fetch is the detailed copy.
                action.id == ACTION_WATCH || action.id == ACTION_WATCH_LIVE -> {
                    val intent = Intent(activity, PlaybackActivity::class.java)
                    intent.putExtra(MOVIE, movie)
                    activity?.startActivity(intent)
                }
                action.id == ACTION_TRAILER -> {
                    playTrailer()
                }
                action.id == ACTION_WATCHLIST -> {
                    handleWatchlistAction()
                }
            }
        }

        onItemViewClickedListener = ItemViewClickedListener()
    }

    private fun setupBackgroundManager() {
        backgroundManager = BackgroundManager.getInstance(requireActivity())
        backgroundManager.attach(requireActivity().window)
        defaultBackground = ContextCompat.getDrawable(requireContext(), R.drawable.default_background)
        metrics = DisplayMetrics()
        // The full display size is stored so that updateBackground can request background images
        // at screen resolution.
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        backgroundInitialized = true
    }

    private fun updateBackground(uri: String?) {
        val width = metrics.widthPixels
        val height = metrics.heightPixels

        Glide.with(requireContext())
            .load(uri)
            .centerCrop()
            .error(defaultBackground)
            .into(object : SimpleTarget<Drawable>(width, height) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // The gradient is layered above the loaded image, so text on the details
                    // screen is drawn over a darkened backdrop.
                    val gradientOverlay = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.details_background_gradient
                    )
                    val layerDrawable = LayerDrawable(arrayOf(resource, gradientOverlay))
                    backgroundManager.setDrawable(layerDrawable)
                }
            })
    }

    private fun loadMovieDetails() {
        // Runs on the main thread; each network call hops to the IO dispatcher with withContext
        // and then resumes here to touch the UI.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Keep a reference to the original ID
                val originalId = movie.id

                // Shows a background at once from the fields already present, using the card image
                // when there is no background URL.
                updateBackground(movie.backgroundImageUrl ?: movie.cardImageUrl)

                // Returning here also skips loadTrailer and loadRecommendations, because those are
                // only chained after a successful fetch.
                if (movie.metadataLoaded) {
                    Log.d(TAG, "Movie already has metadata loaded, skipping fetch")
                    return@launch
                }

                Log.d(TAG, "Fetching additional details for movie ID: ${movie.id}")

                // Both branches call getMovieDetails. The "tv" branch turns an exception into null
                // locally; in the other branch an exception reaches the outer catch instead.
                val updatedMovie = if (movie.mediaType == "tv") {
                    withContext(Dispatchers.IO) {
                        try {
                            detailsService.getMovieDetails(movie.id)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error fetching TV details", e)
                            null
                        }
                    }
                } else {
                    withContext(Dispatchers.IO) {
                        detailsService.getMovieDetails(movie.id)
                    }
                }

                if (updatedMovie != null) {
                    Log.d(TAG, "Successfully fetched details")

                    // Restore the original ID if the fetched details lost it
                    if (updatedMovie.id <= 0 && originalId > 0) {
                        Log.w(TAG, "Movie ID was lost during update. Original: $originalId, Updated: ${updatedMovie.id}")
                        // Example: the original id is 550 and the fetched id is 0. copy keeps
                        // every fetched field but sets the id to 550, so the trailer and
                        // recommendation lookups use a valid id.
                        movie = updatedMovie.copy(id = originalId)
                    } else {
                        movie = updatedMovie
                    }

                    // The row is rebound first, then the background. The follow-up lookups start
                    // last because all of them read the replaced movie.
                    updateDetailsOverview()
                    // This call has no card-image fallback; it uses only the fetched background
                    // URL.
                    updateBackground(movie.backgroundImageUrl)
                    Log.d(TAG, "Using movie ID for additional requests: ${movie.id}")
                    loadTrailer()
                    loadRecommendations()
                } else {
                    Log.e(TAG, "Failed to fetch movie details")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching movie details", e)
            }
        }
    }

    private fun updateDetailsOverview() {
        // Row 0 is the overview row added in setupDetailsOverview. Notifying just that range
        // rebinds it so the description presenter draws the new item.
        if (mAdapter.size() > 0) {
            val detailsRow = mAdapter.get(0) as DetailsOverviewRow
            detailsRow.item = movie
            mAdapter.notifyArrayItemRangeChanged(0, 1)
        }
    }

    private fun loadTrailer() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The result is stored for playTrailer; a null mediaType is passed as an empty
                // string.
                trailerUrl = detailsService.getMovieTrailer(movie.id, movie.mediaType ?: "")
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching trailers", e)
            }
        }
    }

    private fun loadRecommendations() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val recommendedMovies = withContext(Dispatchers.IO) {
                    detailsService.getRecommendations(movie.id, movie.mediaType ?: "")
                }

                // Fallback chain: recommendations first, then similar titles, then trending
                // content. Each related row shows at most 15 cards.
                if (recommendedMovies.isEmpty()) {
                    val similarMovies = withContext(Dispatchers.IO) {
                        detailsService.getSimilarMovies(movie.id, movie.mediaType ?: "")
                    }

                    if (similarMovies.isNotEmpty()) {
                        val listRowAdapter = ArrayObjectAdapter(CardPresenter())
                        similarMovies.take(15).forEach { listRowAdapter.add(it) }

                        val header = HeaderItem(0, getString(R.string.related_movies))
                        mAdapter.add(ListRow(header, listRowAdapter))
                    } else {
                        // Fall back to generic recommendations unless this is a live event
                        if (movie.mediaType != "live") {
                            loadGenericRelatedContent()
                        }
                    }
                } else {
                    val listRowAdapter = ArrayObjectAdapter(CardPresenter())
                    recommendedMovies.take(15).forEach { listRowAdapter.add(it) }

                    val header = HeaderItem(0, getString(R.string.related_movies))
                    mAdapter.add(ListRow(header, listRowAdapter))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading related content", e)
                // Any error in the chain above also falls back to trending content, even for live
                // items.
                loadGenericRelatedContent()
            }
        }
    }

    private fun loadGenericRelatedContent() {
        // Only add if we don't already have recommended content
        if (mAdapter.size() > 1) return

        // The guard above counts rows: size 1 means only the overview row, so loading proceeds,
        // while size 2 means a related row already exists.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val genericContent = withContext(Dispatchers.IO) {
                    // An unsuccessful response or a null body yields an empty list, and then no
                    // row is added.
                    val response = NetworkModule.createTmdbService().getTrendingMovies("YOUR_TMDB_API_KEY")
                    if (response.isSuccessful && response.body() != null) {
                        response.body()!!.results.map { Movie.fromTmdbMovie(it) }
                    } else {
                        emptyList()
                    }
                }

                if (genericContent.isNotEmpty()) {
                    val listRowAdapter = ArrayObjectAdapter(CardPresenter())
                    // Trending content is capped at 10 cards, under a fixed header.
                    genericContent.take(10).forEach { listRowAdapter.add(it) }

                    val header = HeaderItem(0, "You May Also Like")
                    mAdapter.add(ListRow(header, listRowAdapter))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load generic related content", e)
            }
        }
    }

    private fun playTrailer() {
        // loadTrailer may already have filled this. Otherwise the lookup runs now and its result
        // is cached for later taps.
        if (trailerUrl.isNullOrEmpty()) {
            // Try to fetch trailers first
            Toast.makeText(context, "Loading trailer...", Toast.LENGTH_SHORT).show()
            CoroutineScope(Dispatchers.Main).launch {
                trailerUrl = detailsService.getMovieTrailer(movie.id, movie.mediaType ?: "")
                // A non-empty result is kept in trailerUrl, so later taps open it directly without
                // another lookup.
                if (!trailerUrl.isNullOrEmpty()) {
                    openTrailerUrl(trailerUrl!!)
                } else {
                    Toast.makeText(context, "No trailer available", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            openTrailerUrl(trailerUrl!!)
        }
    }

    private fun openTrailerUrl(url: String) {
        try {
            // A generic view intent lets any installed handler open the URL. If none can,
            // startActivity throws and the catch shows a toast.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Could not open trailer URL", e)
            Toast.makeText(context, "Could not play trailer", Toast.LENGTH_SHORT).show()
        }
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // Clicks on anything other than a Movie card are ignored.
            if (item is Movie) {
                // Opens another details screen on top of this one, carrying the tapped movie as
                // the same extra that onCreate reads.
                val intent = Intent(activity, DetailsActivity::class.java)
                intent.putExtra(DetailsFragment.MOVIE, item)

                // The cast assumes the related rows' CardPresenter produces ImageCardView. Its
                // main image becomes the shared element that the new screen's helper animates.
                val imageView = (itemViewHolder.view as ImageCardView).mainImageView
                val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    requireActivity(),
                    imageView,
                    SHARED_ELEMENT_NAME
                ).toBundle()

                startActivity(intent, bundle)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skips release when onCreate failed or redirected before the background manager was
        // attached.
        if (backgroundInitialized) {
            backgroundManager.release()
        }
    }

    private fun handleWatchlistAction() {
        val success: Boolean
        val message: String

        // The current flag decides between remove and add. A missing manager counts as failure, so
        // nothing changes and no toast appears.
        if (isInWatchlist) {
            success = watchlistManager?.removeFromWatchlist(movie) ?: false
            message = getString(R.string.removed_from_watchlist)
        } else {
            success = watchlistManager?.addToWatchlist(movie) ?: false
            message = getString(R.string.added_to_watchlist)
        }

        if (success) {
            // The flag flips only after the store confirms, so the label cannot drift from the
            // stored state.
            isInWatchlist = !isInWatchlist

            // Assumes row 0 is the overview row, which holds whenever the action buttons exist to
            // be clicked.
            val detailsRow = mAdapter.get(0) as DetailsOverviewRow
            val actions = ArrayObjectAdapter()

            if (movie.mediaType == "live") {
                actions.add(Action(ACTION_WATCH_LIVE, "Watch Live", ""))
            } else {
                actions.add(Action(ACTION_WATCH, "Watch Now", ""))
                actions.add(Action(ACTION_TRAILER, "Play Trailer", ""))
            }

            val watchlistTitle = if (isInWatchlist) {
                getString(R.string.remove_from_watchlist)
            } else {
                getString(R.string.add_to_watchlist)
            }
            actions.add(Action(ACTION_WATCHLIST, watchlistTitle, ""))

            // Swapping in a new adapter redraws the buttons. The ids match setupDetailsOverview,
            // so the click listener keeps working.
            detailsRow.actionsAdapter = actions

            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Forwards the same movie extra to the TV details screen and finishes the host activity, so
     * Back does not return to this screen.
     */
    private fun redirectToTvShowDetails() {
        val intent = Intent(activity, TvShowDetailsActivity::class.java)
        intent.putExtra(MOVIE, movie)
        startActivity(intent)
        activity?.finish()
    }
}
