/*
 * Shows a TV show's detail screen as a leanback details fragment, with a full-width overview row
 * holding the poster, description and two actions, then a seasons row, then an episodes row for
 * the chosen season. onCreate reads the show from the activity's intent, sets up the background,
 * builds the presenters and overview row, and starts a coroutine that fetches seasons and then the
 * first season's episodes. Clicking a season card rebuilds the episodes row through loadSeason.
 * Clicking an episode, or the watch-latest action, converts that episode to a Movie and starts
 * PlaybackActivity. Row positions in mAdapter matter: index 0 is the overview row, index 1 the
 * seasons row and index 2 the episodes row.
 */
package com.dm.dmplayer

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.dm.dmplayer.model.TvEpisodeModel
import com.dm.dmplayer.model.TvSeasonModel
import com.dm.dmplayer.presenter.EpisodePresenter
import com.dm.dmplayer.presenter.SeasonPresenter
import com.dm.dmplayer.presenter.TvShowDetailsDescriptionPresenter
import com.dm.dmplayer.service.TvShowDetailsService
import com.dm.dmplayer.util.WatchlistManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvShowDetailsFragment : DetailsSupportFragment() {

    private val TAG = "TvShowDetailsFragment"

    companion object {
        /**
         * These ids are also used, through toInt(), as keys in the actions
         * SparseArrayObjectAdapter, and the action click listener dispatches on them, so they must
         * stay distinct.
         */
        private const val ACTION_WATCH_LATEST = 1L
        private const val ACTION_ADD_WATCHLIST = 2L
    }

    private lateinit var metrics: DisplayMetrics
    lateinit var backgroundManager: BackgroundManager
    private lateinit var detailsPresenter: FullWidthDetailsOverviewRowPresenter
    private lateinit var mPresenterSelector: ClassPresenterSelector
    /**
     * Holds rows of mixed classes, and mPresenterSelector picks each row's presenter by its class
     * (DetailsOverviewRow or ListRow).
     */
    lateinit var mAdapter: ArrayObjectAdapter
    private lateinit var tvShow: Movie
    private var defaultBackground: Drawable? = null
    /**
     * Becomes true only at the end of prepareBackgroundManager, so onDestroy never reads
     * backgroundManager before it is assigned; reading an unassigned lateinit throws.
     */
    private var backgroundInitialized: Boolean = false

    private lateinit var tvDetailsService: TvShowDetailsService
    private var seasons: List<TvSeasonModel> = emptyList()
    /**
     * Replaced on each loadSeason and read by the watch-latest action, so it stays empty until the
     * first season has loaded.
     */
    var currentEpisodes: List<TvEpisodeModel> = emptyList()
    /**
     * Set at the start of loadSeason, before the fetch, so it names the requested season even if
     * that load fails.
     */
    private var selectedSeason: TvSeasonModel? = null
    private lateinit var watchlistManager: WatchlistManager
    /**
     * Read once in onCreate and flipped only when WatchlistManager reports success, so the button
     * label follows the stored state.
     */
    private var isInWatchlist = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        // Get the TV show details from the intent
        tvShow = requireActivity().intent.getSerializableExtra("Movie") as Movie

        // Initialize services
        tvDetailsService = TvShowDetailsService(requireContext())

        watchlistManager = WatchlistManager(requireContext())

        // Must run before setupUI, because addDetailsOverviewRow chooses the watchlist button
        // label from this flag.
        isInWatchlist = watchlistManager.isInWatchlist(tvShow)


        // The order matters: metrics must be filled before updateBackground below, and mAdapter
        // must exist before the loadTvShowData coroutine appends rows to it.
        prepareBackgroundManager()
        setupUI()
        loadTvShowData()

        // Update background if available
        tvShow.backgroundImageUrl?.takeIf { it.isNotEmpty() }?.let {
            // For a null or empty URL no request is made and the background is left unchanged.
            updateBackground(it)
        }
    }

    private fun prepareBackgroundManager() {
        backgroundManager = BackgroundManager.getInstance(requireActivity())
        backgroundManager.attach(requireActivity().window)
        defaultBackground = ContextCompat.getDrawable(requireContext(), R.drawable.default_background)

        metrics = DisplayMetrics()

        // Fills metrics with the display size, which updateBackground uses as the target size so
        // the image is decoded at screen resolution.
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        backgroundInitialized = true
    }

    private fun setupUI() {
        // Create the presenter selector
        mPresenterSelector = ClassPresenterSelector()

        // Setup details row presenter
        detailsPresenter = FullWidthDetailsOverviewRowPresenter(
            TvShowDetailsDescriptionPresenter(),
            DetailsOverviewLogoPresenter()
        ).apply {
            backgroundColor = ContextCompat.getColor(requireContext(), R.color.details_background)
            actionsBackgroundColor = ContextCompat.getColor(requireContext(), R.color.details_buttons_background)

            isParticipatingEntranceTransition = true

            val helper = FullWidthDetailsOverviewSharedElementHelper()
            // Ties the overview image to the activity's shared-element enter transition under the
            // name "hero".
            helper.setSharedElementEnterTransition(activity, "hero")
            setListener(helper)

            // Set action click listener
            setOnActionClickedListener { action ->
                when (action.id) {
                    ACTION_WATCH_LATEST -> findAndPlayLatestEpisode()
                    ACTION_ADD_WATCHLIST -> handleWatchlistAction()
                }
            }
        }

        mPresenterSelector.addClassPresenter(DetailsOverviewRow::class.java, detailsPresenter)

        // Setup list row presenter - make it taller for episodes
        val listRowPresenter = ListRowPresenter().apply {
            shadowEnabled = false
            selectEffectEnabled = true
            // This height applies to every ListRow this presenter draws, the seasons row as well
            // as the episodes row.
            rowHeight = 600
        }
        mPresenterSelector.addClassPresenter(ListRow::class.java, listRowPresenter)

        mAdapter = ArrayObjectAdapter(mPresenterSelector)
        // Handing mAdapter to the fragment means later add and remove calls on it update the
        // screen directly.
        adapter = mAdapter

        // Add TV show details row
        addDetailsOverviewRow()

        // Set item click listener
        onItemViewClickedListener = ItemViewClickedListener()
    }

    /**
     * Builds the overview row and adds it first, so it sits at index 0 as handleWatchlistAction
     * expects.
     */
    private fun addDetailsOverviewRow() {
        // Create the row
        val detailsOverview = DetailsOverviewRow(tvShow)

        // Load image
        Glide.with(requireContext())
            .load(tvShow.cardImageUrl)
            .error(R.drawable.default_background)
            .into(object : SimpleTarget<Drawable>(
                resources.getDimensionPixelSize(R.dimen.tv_detail_thumb_width),
                resources.getDimensionPixelSize(R.dimen.tv_detail_thumb_height)
            ) {
                override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                    detailsOverview.imageDrawable = drawable
                    // The drawable is set on the row object itself, and the notify over every row
                    // makes an already bound overview view redraw with it.
                    mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size())
                }
            })

        // Add actions: Watch Latest & Add to Watchlist
        val actionsAdapter = SparseArrayObjectAdapter()
        actionsAdapter.set(ACTION_WATCH_LATEST.toInt(), Action(ACTION_WATCH_LATEST, getString(R.string.watch_latest)))

        // Set initial watchlist action text
        val watchlistActionText = if (isInWatchlist) {
            getString(R.string.remove_from_watchlist)
        } else {
            getString(R.string.add_to_watchlist)
        }
        // The initial label is taken from isInWatchlist, which onCreate filled before setupUI ran.
        actionsAdapter.set(ACTION_ADD_WATCHLIST.toInt(), Action(ACTION_ADD_WATCHLIST, watchlistActionText))

        detailsOverview.actionsAdapter = actionsAdapter

        mAdapter.add(detailsOverview)
    }

    /**
     * Plays whichever episode comes first in currentEpisodes, in the order the service returned
     * for the last loaded season.
     */
    private fun findAndPlayLatestEpisode() {
        // Play the first episode of the currently loaded season
        if (currentEpisodes.isNotEmpty()) {
            playEpisode(currentEpisodes.first())
        } else {
            Toast.makeText(context, "No episodes available", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadTvShowData() {
        // lifecycleScope cancels this work when the fragment is destroyed, and
        // CancellationException is rethrown below so a cancel does not show an error toast.
        lifecycleScope.launch {
            try {
                // Show loading message
                Toast.makeText(context, getString(R.string.loading_seasons), Toast.LENGTH_SHORT).show()

                // Load seasons
                seasons = tvDetailsService.getTvShowSeasons(tvShow.id)

                if (seasons.isNotEmpty()) {
                    // Add seasons row
                    addSeasonsRow(seasons)

                    // Load the first season the seasons row shows
                    val firstSeason = seasons.firstOrNull { it.seasonNumber > 0 } ?: seasons.first()
                    // loadSeason catches and reports its own errors, so the outer catch mostly
                    // covers the season fetch and building the seasons row.
                    loadSeason(firstSeason)
                } else {
                    Toast.makeText(context, getString(R.string.no_seasons_found), Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error loading TV show data", e)
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun addSeasonsRow(seasons: List<TvSeasonModel>) {
        // Filter out season 0 if there are other seasons
        val filteredSeasons = if (seasons.size > 1) {
            seasons.filter { it.seasonNumber > 0 }
        } else {
            seasons
        }

        // Create season presenter
        val seasonPresenter = SeasonPresenter()
        val seasonAdapter = ArrayObjectAdapter(seasonPresenter)

        // Add seasons to the adapter
        filteredSeasons.forEach { season ->
            seasonAdapter.add(season)
        }

        // Create header and add the row
        val header = HeaderItem(1L, getString(R.string.seasons))
        header.description = "Select a season to view episodes"
        mAdapter.add(ListRow(header, seasonAdapter))
    }

    /**
     * Called from loadTvShowData and from season clicks, both inside lifecycleScope coroutines.
     */
    suspend fun loadSeason(season: TvSeasonModel) {
        selectedSeason = season

        try {
            // Show loading message
            withContext(Dispatchers.Main) {
                Toast.makeText(context, getString(R.string.loading_episodes), Toast.LENGTH_SHORT).show()
            }

            // Load episodes for this season
            currentEpisodes = tvDetailsService.getSeasonEpisodes(tvShow.id, season.seasonNumber)

            withContext(Dispatchers.Main) {
                // Clear previous episodes rows
                if (mAdapter.size() > 2) {
                    mAdapter.removeItems(2, mAdapter.size() - 2)
                }

                if (currentEpisodes.isNotEmpty()) {
                    // Create episode presenter
                    val episodePresenter = EpisodePresenter()
                    val episodeAdapter = ArrayObjectAdapter(episodePresenter)

                    // Add episodes to the adapter
                    currentEpisodes.forEach { episode ->
                        episodeAdapter.add(episode)
                    }

                    // Create header and add the row
                    val header = HeaderItem(2L, "${season.name} ${getString(R.string.episodes)}")
                    // The description is built from the list size, for example "8 episodes".
                    header.description = "${currentEpisodes.size} episodes"
                    mAdapter.add(ListRow(header, episodeAdapter))
                } else {
                    Toast.makeText(context, getString(R.string.no_episodes_found), Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading season", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateBackground(uri: String) {
        // Relies on metrics filled by prepareBackgroundManager, so this must not run before it.
        val width = metrics.widthPixels
        val height = metrics.heightPixels

        Glide.with(requireContext())
            .load(uri)
            .centerCrop()
            .error(defaultBackground)
            .into(object : SimpleTarget<Drawable>(width, height) {
                override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                    // On failure Glide delivers defaultBackground here, so the background still
                    // changes.
                    backgroundManager.drawable = drawable
                }
            })
    }

    private fun playEpisode(episode: TvEpisodeModel) {
        // Runs on the main dispatcher so the toast and startActivity run on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Toast.makeText(context, "Loading episode...", Toast.LENGTH_SHORT).show()

                // Hardcoded sample video URL
                val videoUrl = "https://commondatastorage.googleapis.com/android-tv/Sample%20videos/Demo%20Slam/Google%20Demo%20Slam_%2020ft%20Search.mp4"

                // Convert episode to movie for playback
                val episodeMovie = tvDetailsService.convertEpisodeToMovie(tvShow, episode, videoUrl)

                // Launch playback activity
                val intent = Intent(activity, PlaybackActivity::class.java)
                intent.putExtra("Movie", episodeMovie)
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Error playing episode", e)
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Flips watchlist membership based on the current flag and picks the matching confirmation
     * message.
     */
    private fun handleWatchlistAction() {
        val success: Boolean
        val message: String

        if (isInWatchlist) {
            success = watchlistManager.removeFromWatchlist(tvShow)
            message = getString(R.string.removed_from_watchlist)
        } else {
            success = watchlistManager.addToWatchlist(tvShow)
            message = getString(R.string.added_to_watchlist)
        }

        // On failure nothing changes: no flag flip, no label update and no toast.
        if (success) {
            isInWatchlist = !isInWatchlist

            // Update action button text
            val row = mAdapter.get(0) as DetailsOverviewRow
            val actionsAdapter = row.actionsAdapter as SparseArrayObjectAdapter

            val newTitle = if (isInWatchlist) {
                getString(R.string.remove_from_watchlist)
            } else {
                getString(R.string.add_to_watchlist)
            }

            // Setting a new Action at the same key replaces the old one and notifies the adapter,
            // so the button redraws with the new label.
            actionsAdapter.set(ACTION_ADD_WATCHLIST.toInt(), Action(ACTION_ADD_WATCHLIST, newTitle))
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skips release when prepareBackgroundManager never finished and backgroundManager is
        // unassigned.
        if (backgroundInitialized) {
            backgroundManager.release()
        }
    }

    inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // Clicks on items of any other type do nothing.
            when (item) {
                is TvSeasonModel -> {
                    // When season is clicked, load its episodes
                    lifecycleScope.launch {
                        // loadSeason is a suspend function, so it needs a coroutine, and each
                        // season click starts its own in lifecycleScope.
                        loadSeason(item)
                    }
                }
                is TvEpisodeModel -> {
                    // When episode is clicked, play it
                    playEpisode(item)
                }
            }
        }
    }
}
